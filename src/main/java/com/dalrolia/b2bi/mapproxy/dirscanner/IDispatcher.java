package com.dalrolia.b2bi.mapproxy.dirscanner;

/**
 * The type of class that will be used to dispatch the copied content out of the listener.
 */
public interface IDispatcher {

   /**
    * Dispatch the specified directory.
    * @param dirName - the name of the directory that is to be dispatched.
    */
   void dispatch(String dirName);
}
