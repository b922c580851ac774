/*
 * Immutable record of one step span: its step count and its start and end timestamps. The Jackson
 * creator and property names let it be read from and written to JSON with the same keys;
 * AsyncStepsUpdater keys these spans by their end timestamp.
 */
package com.tellalio.android.argus.tracking.steps;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Step activity span data
 */
public final class StepSpanData {

    @JsonProperty("stepsCountInSpan")
    final int stepsCountInSpan;

    @JsonProperty("timestampOfStart")
    final long timestampOfStart;

    @JsonProperty("timestampOfEnd")
    final long timestampOfEnd;

    @JsonCreator
    public StepSpanData(@JsonProperty("stepsCountInSpan") final int stepsCountInSpan,
                        @JsonProperty("timestampOfStart") final long timestampOfStart,
                        @JsonProperty("timestampOfEnd") final long timestampOfEnd){

        this.stepsCountInSpan = stepsCountInSpan;
        this.timestampOfStart = timestampOfStart;
        this.timestampOfEnd = timestampOfEnd;

    }

    public int getStepsCountInSpan() {
        return stepsCountInSpan;
    }

    public long getTimestampOfStart() {
        return timestampOfStart;
    }

    public long getTimestampOfEnd() {
        return timestampOfEnd;
    }

}
