// One-off converter (not part of the app build): writes the Smile encoding of a JSON file.
// Usage: java -cp <jackson-core, jackson-databind, jackson-annotations, jackson-dataformat-smile jars>
//        src/main/raw-src/JsonToSmile.java src/main/raw-src/activities2.json src/main/res/raw/activities2
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;

import java.io.File;

public class JsonToSmile {
    public static void main(String[] args) throws Exception {
        // args[0] is the JSON input and args[1] the Smile output file; a missing argument or
        // unreadable JSON ends in an exception.
        JsonNode tree = new ObjectMapper().readTree(new File(args[0]));
        // The tree is written as read, so no data class is needed for the content.
        new ObjectMapper(new SmileFactory()).writeValue(new File(args[1]), tree);
    }
}
