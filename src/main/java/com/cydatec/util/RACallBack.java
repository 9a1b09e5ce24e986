package com.cydatec.util;

/**
 * Callback per la notifica dell'avanzamento.
 */
public interface RACallBack
{
public boolean NotifyProgress(int index,long bytesread);
}
