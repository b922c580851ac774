/*
 * Fetches one free-play workout with a GET to a caller-supplied path, which getEncodedPath returns
 * unchanged. parseResponse checks the JSON reply for a server error and maps the whole body into a
 * single DataProgramWorkout.
 */
package com.tellalio.android.argus.api.request;

import android.content.Context;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgramWorkout;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("unused")
public final class FreePlayWorkoutsRequest extends AbstractAPIRequest<DataProgramWorkout> {
  private String path;
  private Context context;
  public FreePlayWorkoutsRequest(@NonNull String path, Context context) {
    super("GET");
    this.path = path;
    this.context = context;
  }

  @Override
  public String getEncodedPath() {
    return path;
  }

  @Override
  public DataProgramWorkout parseResponse(InputStream response) throws APIException {
    try {
      ObjectMapper objectMapper = ObjectMapperProvider.getSharedJsonInstance();
      JsonNode node = objectMapper.readTree(response);
      ensureNotErrorOrThrowException(node);
      // Unlike DataProgramWorkoutsRequest, the mapped workout is returned without a process call.
      DataProgramWorkout result = objectMapper.treeToValue(node, DataProgramWorkout.class);

      return result;
    } catch (IOException ioException) {
      // Read and mapping failures reach callers only as APIException.
      throw new APIException(ioException);
    }
  }
}
