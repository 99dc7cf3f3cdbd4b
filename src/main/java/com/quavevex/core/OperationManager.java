package com.quavevex.core;

/*Interface to display operation name*/
public interface OperationManager
{  
  /*To indicate the beginning of an operation.*/
  public void operationStart(String operationName);
  
  /*To indicate the beginning of an operation with a value.*/
  public void operationStart(String operationName, int val);
  
  /*To indicate the end of an operation.*/
  public void operationEnded(String operationName);
}
