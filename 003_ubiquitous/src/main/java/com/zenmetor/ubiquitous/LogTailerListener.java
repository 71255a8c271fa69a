/*
 * Passes commons-io Tailer callbacks to a Verifier: each line goes to onLine, a rotated file
 * restarts it through begin, a missing file stops it, and errors are forwarded. A rejected line
 * stops the tailer. AbstractFileWatcher also queues these objects so it can stop tailers whose
 * verifier is done.
 */
package com.zenmetor.ubiquitous;

import com.zenmetor.ubiquitous.ldap.Verifier;

import org.apache.commons.io.input.Tailer;
import org.apache.commons.io.input.TailerListener;

class LogTailerListener implements TailerListener {

    final Verifier listener;
    /**
     * Set by the Tailer through init; the null check in handle covers the time before that.
     */
    Tailer tailer;

    LogTailerListener(Verifier listener) 
    {
        this.listener = listener;
    }

    public void init(Tailer tailer) 
    {
        this.tailer = tailer;
    }

    public void fileNotFound() 
    {
        listener.stop();
    }

    public void fileRotated() 
    {
        listener.begin();
    }

    public void handle(String line) 
    {
        boolean accepted = listener.onLine(line);
        if(!accepted) 
        {
            if(tailer != null) 
            {
                tailer.stop();
            }
        }
    }

    public void handle(Exception exception) 
    {
        listener.onError(exception);
    }
}
