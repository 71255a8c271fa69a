package com.zenmetor.ubiquitous;

import com.zenmetor.ubiquitous.appliance.LogWatcherListener;

import org.apache.commons.io.input.Tailer;
import org.apache.commons.io.input.TailerListener;

class LogTailerListener implements TailerListener {

    final LogWatcherListener listener;
    Tailer tailer;

    LogTailerListener(LogWatcherListener obj) 
    {
        listener = obj;
    }

    public void init(Tailer obj_) 
    {
        tailer = obj_;
    }

    public void fileNotFound() 
    {
        listener.fileNotFound();
    }

    public void fileRotated() 
    {
        listener.fileRotated();
    }

    public void handle(String str) 
    {
        boolean a = listener.handleLine(str);
        if(!a) 
        {
            if(tailer != null) 
            {
                tailer.stop();
            }
        }
    }

    public void handle(Exception obj) 
    {
        listener.handleException(obj);
    }
}
