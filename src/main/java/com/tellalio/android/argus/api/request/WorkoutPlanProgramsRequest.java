package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgram;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This request downloads the list of {@link com.tellalio.android.argus.workoutplan.data.programs.DataProgram
 * DataProgram} from the server.
 */
public final class WorkoutPlanProgramsRequest extends AbstractAPIRequest<List<DataProgram>> {

    /**
     * Creates a GET request for the programs path
     */
    public WorkoutPlanProgramsRequest() {
        super("GET");
    }

    /**
     * Returns the API URL path as a String
     */
    @Override
    public String getEncodedPath() {
        return "programs/v1/programs";
    }

    /**
     * Formats the response from the server into a list of {@link DataProgram DataPrograms} that the method returns
     */
    @Override
    public List<DataProgram> parseResponse(InputStream response) throws APIException {
        // Returns the programs found under the top-level "data" node.
        final ObjectMapper objectMapper = getSharedObjectMapper();

        try {
            JsonNode tree = objectMapper.readTree(response);
            ensureNotErrorOrThrowException(tree);

            // data is the node with the list of programs.
            tree = tree.get("data");

            List<DataProgram> rv;

            // just a safety check if data came empty/null
            if (tree != null) {
                // Read all the programs from the server and turn them into DataPrograms.
                DataProgram[] resources =
                        objectMapper.treeToValue(tree, DataProgram[].class);

                // Arrays.asList gives a fixed-size list backed by the array, so callers cannot add
                // or remove entries.
                rv = resources != null ? Arrays.asList(resources) : Collections.<DataProgram>emptyList();
            } else {
                rv = null;
            }

            return rv;
        } catch (IOException ioException) {
            throw new APIException(ioException);
        }
    }
}
