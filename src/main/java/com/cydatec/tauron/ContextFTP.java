/*
 * Context subclass for FTP connections, adding nothing to the base.
 */
package com.cydatec.tauron;

public class ContextFTP extends Context {




}
