/*
 * Part of the stand-in for the app's own server (see StubServer): the content files that the app
 * fetches from its content hosts (the soundscape catalogue and its sound files and icons under
 * cdn/sleeptime-soundscapes/, the workout programs' free-play list, workouts, audio archive,
 * exercise videos and plan images under workout_programs/, the exercise thumbnails under
 * fb_app_images/, the premium page header under premium_page_assets/). The app reaches them here
 * through the content host of its secret settings, which keeps each URL's path; the files are read
 * from the data directory.
 */
package stubserver;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer.ApiError;
import stubserver.StubServer.Raw;

final class ContentHostApi implements StubServer.Api {

    /** The first path segments of the content hosts' files. */
    private static final List<String> CONTENT_ROOTS = Arrays.asList("cdn", "workout_programs", "fb_app_images",
            "premium_page_assets");

    private final Store s;

    ContentHostApi(Store store) {
        s = store;
    }

    @Override
    public Object handle(Req r) throws Exception {
        if (!r.method.equals("GET") || r.seg.size() < 2
                || !CONTENT_ROOTS.contains(r.seg.get(0))) {
            return null;
        }
        File file = new File(s.dataDir, String.join("/", r.seg));
        if (r.seg.contains("..") || !file.isFile()) {
            throw new ApiError(404, "No such file: " + r.path);
        }
        String name = file.getName();
        String type = name.endsWith(".json") ? "application/json; charset=utf-8"
                : name.endsWith(".zip") ? "application/zip" : Files.probeContentType(file.toPath());
        return new Raw(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
    }
}
