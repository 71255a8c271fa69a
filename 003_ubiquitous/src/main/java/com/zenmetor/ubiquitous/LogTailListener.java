/*
 * Adapts a LogLineHandler to a commons-io Tailer by forwarding each callback. When the handler
 * returns false for a line, the Tailer stops, which ends a tail started by
 * AbstractConfigStore.tailFile.
 */
package com.zenmetor.ubiquitous;

import com.zenmetor.ubiquitous.service.LogLineHandler;

import org.apache.commons.io.input.Tailer;
import org.apache.commons.io.input.TailerListener;

class LogTailListener implements TailerListener
{

    final LogLineHandler handler;
    Tailer tailer;

    LogTailListener(final LogLineHandler handler)
    {
        this.handler = handler;
    }

    @Override
    public void init(final Tailer tailer)
    {
        this.tailer = tailer;
    }

    @Override
    public void fileNotFound()
    {
        handler.onFileNotFound();
    }

    @Override
    public void fileRotated()
    {
        handler.onFileRotated();
    }

    @Override
    public void handle(final String line)
    {
        if (!handler.onLine(line)) {
            Tailer t = tailer;
            // Returns without stopping anything if init has not yet supplied a Tailer.
            if (t == null) return;
            t = tailer;
            t.stop();
        }
    }

    @Override
    public void handle(final Exception e)
    {
        handler.onError(e);
    }

}
