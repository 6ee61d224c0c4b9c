/*
 * Declares a getter and setter pair for a string value named mpc.
 */
package com.elronor.collaboration.transport.http;

public interface IAS4ExchangePoint {
                        
public void setMpc(String mpc); 
public String getMpc();
 }
