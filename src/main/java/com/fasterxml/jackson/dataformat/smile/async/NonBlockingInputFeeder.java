package com.fasterxml.jackson.dataformat.smile.async;

import java.io.IOException;

/**
 * Interface that defines API that non-blocking (async), streaming
 * parser uses to indicate availability of input, as well as
 * to feed actual input to give to the parser.
 */
public interface NonBlockingInputFeeder
{
    /**
     * Method that can be called to determine if the input feeder is
     * considering input end to be reached (after {@link #endOfInput()}
     * called). If input has ended no more input can be fed, but pending
     * events (if any) can still be read.
     *
     * @return If true, we are still waiting feed of more input;
     *    if false, we wait for parser to read pending contents.
     */
    public boolean needMoreInput();

    /**
     * Method called by application to indicate that all input of the stream
     * has been fed.
     */
    public void endOfInput();

    /**
     * Method called by application to feed up to <code>len</code> bytes
     * of input to parser (starting from offset <code>offset</code>).
     * Feeder must not be called unless previous calls have returned
     * and <code>needMoreInput</code> has returned <code>true</code>.
     */
    public void feedInput(byte[] buffer, int offset, int len)
        throws IOException;
}
