/*
 * Fetches a data program's workouts with a GET to a caller-supplied path, which getEncodedPath
 * returns unchanged with no URL encoding applied here. parseResponse reads the JSON reply, checks
 * it for a server error, maps it to DataProgramWorkouts, then calls process with the application
 * context on each workout before returning the result.
 */
package com.tellalio.android.argus.api.request;

import android.content.Context;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.DataProgramWorkouts;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgramWorkout;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

@SuppressWarnings("unused")
public final class DataProgramWorkoutsRequest extends AbstractAPIRequest<DataProgramWorkouts> {
  private String path;
  public DataProgramWorkoutsRequest(@NonNull String path) {
    super("GET");
    this.path = path;
  }

  @Override
  public String getEncodedPath() {
    return path;
  }

  @Override
  public DataProgramWorkouts parseResponse(InputStream response) throws APIException {
    try {
      ObjectMapper objectMapper = ObjectMapperProvider.getSharedJsonInstance();
      JsonNode node = objectMapper.readTree(response);
      // The error check runs before mapping, so a server error reply is not turned into a result
      // object.
      ensureNotErrorOrThrowException(node);

      DataProgramWorkouts result = objectMapper.treeToValue(node, DataProgramWorkouts.class);
      ArrayList<DataProgramWorkout> mWorkoutList = result.getDataProgramWorkouts();
      // A reply whose workout list is absent is returned as mapped, with no processing, rather
      // than failing.
      if(mWorkoutList != null) {
        Context context = ApplicationContextProvider.getApplicationContext();
        for (DataProgramWorkout prog : mWorkoutList) {
          prog.process(context);
        }
      }
      return result;
    } catch (IOException ioException) {
      // Read and mapping failures reach callers only as APIException.
      throw new APIException(ioException);
    }
  }
}
