package com.zenmetor.ubiquitous;

import com.zenmetor.ubiquitous.ldap.Verifier;

import org.apache.commons.io.input.Tailer;
import org.apache.commons.io.input.TailerListener;

class LogTailerListener implements TailerListener {

    final Verifier listener;
    Tailer tailer;

    LogTailerListener(Verifier obj) 
    {
        listener = obj;
    }

    public void init(Tailer obj_) 
    {
        tailer = obj_;
    }

    public void fileNotFound() 
    {
        listener.stop();
    }

    public void fileRotated() 
    {
        listener.begin();
    }

    public void handle(String str) 
    {
        boolean a = listener.validateName(str);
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
        listener.onError(obj);
    }
}
