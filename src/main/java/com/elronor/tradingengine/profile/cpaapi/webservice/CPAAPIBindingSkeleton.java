/*
 * Server-side Axis skeleton for the CPA API web service. It implements the port type by handing
 * each call unchanged to an implementation object. A static initializer builds Axis operation
 * descriptors that can be looked up by name. Two operations are registered, importCPA and
 * removeCPA, each with one IN document parameter, a response element and return type, and a
 * CPAApiInvocationException fault. Descriptors are kept both in a name-keyed map of lists and in a
 * flat collection; both are filled once when the class loads and are shared by all instances.
 */
package com.elronor.tradingengine.profile.cpaapi.webservice;

public class CPAAPIBindingSkeleton implements com.elronor.tradingengine.profile.cpaapi.webservice.CPAAPIPortType, org.apache.axis.wsdl.Skeleton {
  /**
   * Target of every delegated call; a constructor sets it once.
   */
  private com.elronor.tradingengine.profile.cpaapi.webservice.CPAAPIPortType impl;

  /**
   * Maps an operation name to a List of OperationDesc; a Hashtable, so map access is synchronized,
   * but the lists inside are plain ArrayLists.
   */
  private static java.util.Map _myOperations = new java.util.Hashtable();

  /**
   * Every descriptor in registration order: importCPA, then removeCPA.
   */
  private static java.util.Collection _myOperationsList = new java.util.ArrayList();

  /**
   * Returns List of OperationDesc objects with this name
   */
  public static java.util.List getOperationDescByName(java.lang.String methodName) {
    // Returns null for any name that was not registered; for example "updateCPA" gives null
    // because the map holds only importCPA and removeCPA.
    return (java.util.List) _myOperations.get(methodName);
  }

  /**
   * Returns Collection of OperationDescs
   */
  public static java.util.Collection getOperationDescs() {
    // Returns the shared static collection itself, so a caller that modifies it changes what every
    // later caller sees.
    return _myOperationsList;
  }

  static {
    org.apache.axis.description.OperationDesc _oper;
    org.apache.axis.description.FaultDesc _fault;
    org.apache.axis.description.ParameterDesc[] _params;
    // The one parameter's element and schema type both live in the operation's own namespace, and
    // the parameter maps to the generated request bean class.
    _params = new org.apache.axis.description.ParameterDesc[] { new org.apache.axis.description.ParameterDesc(
        new javax.xml.namespace.QName("http://elronor.com/tradingengine/profile/cpaapi/webservice/types/importCPA", "importCPA"),
        org.apache.axis.description.ParameterDesc.IN,
        new javax.xml.namespace.QName("http://elronor.com/tradingengine/profile/cpaapi/webservice/types/importCPA", "importCPA_t"),
        com.elronor.tradingengine.profile.cpaapi.webservice.types.importCPA.ImportCPA_t.class, false, false), };
    _oper = new org.apache.axis.description.OperationDesc("importCPA", _params, new javax.xml.namespace.QName(
        "http://elronor.com/tradingengine/profile/cpaapi/webservice/types/importCPA", "importCPAResponse"));
    _oper.setReturnType(new javax.xml.namespace.QName("http://elronor.com/tradingengine/profile/cpaapi/webservice/types/importCPA",
        "importCPAResponse_t"));
    _oper.setElementQName(new javax.xml.namespace.QName("", "importCPA"));
    _myOperationsList.add(_oper);
    // The null check keeps an existing list for the name, so a second descriptor with the same
    // name would be appended rather than replacing the first.
    if (_myOperations.get("importCPA") == null) {
      _myOperations.put("importCPA", new java.util.ArrayList());
    }
    ((java.util.List) _myOperations.get("importCPA")).add(_oper);
    // Ties the XML fault type and element to the Java exception class, so a thrown
    // CPAApiInvocationException maps to the named XML type.
    _fault = new org.apache.axis.description.FaultDesc();
    _fault.setName("CPAApiInvocationException");
    _fault.setQName(new javax.xml.namespace.QName("http://elronor.com/tradingengine/profile/cpaapi/webservice/types/common", "CPAApiInvocationExceptionType"));
    _fault.setClassName("com.elronor.tradingengine.profile.cpaapi.webservice.types.common.CPAApiInvocationException");
    _fault.setXmlType(new javax.xml.namespace.QName("http://elronor.com/tradingengine/profile/cpaapi/webservice/types/common",
        "CPAApiInvocationException"));
    _oper.addFault(_fault);
    // The locals are reused for the second operation; the first descriptor is already stored in
    // both collections, so overwriting the variable loses nothing.
    _params = new org.apache.axis.description.ParameterDesc[] { new org.apache.axis.description.ParameterDesc(
        new javax.xml.namespace.QName("http://elronor.com/tradingengine/profile/cpaapi/webservice/types/removeCPA", "removeCPA"),
        org.apache.axis.description.ParameterDesc.IN,
        new javax.xml.namespace.QName("http://elronor.com/tradingengine/profile/cpaapi/webservice/types/removeCPA", "removeCPA_t"),
        com.elronor.tradingengine.profile.cpaapi.webservice.types.removeCPA.RemoveCPA_t.class, false, false), };
    _oper = new org.apache.axis.description.OperationDesc("removeCPA", _params, new javax.xml.namespace.QName(
        "http://elronor.com/tradingengine/profile/cpaapi/webservice/types/removeCPA", "removeCPAResponse"));
    _oper.setReturnType(new javax.xml.namespace.QName("http://elronor.com/tradingengine/profile/cpaapi/webservice/types/removeCPA",
        "removeCPAResponse_t"));
    _oper.setElementQName(new javax.xml.namespace.QName("", "removeCPA"));
    _myOperationsList.add(_oper);
    if (_myOperations.get("removeCPA") == null) {
      _myOperations.put("removeCPA", new java.util.ArrayList());
    }
    ((java.util.List) _myOperations.get("removeCPA")).add(_oper);
    // A fresh FaultDesc rather than the earlier one, so each operation holds its own fault
    // descriptor.
    _fault = new org.apache.axis.description.FaultDesc();
    _fault.setName("CPAApiInvocationException");
    _fault.setQName(new javax.xml.namespace.QName("http://elronor.com/tradingengine/profile/cpaapi/webservice/types/common", "CPAApiInvocationExceptionType"));
    _fault.setClassName("com.elronor.tradingengine.profile.cpaapi.webservice.types.common.CPAApiInvocationException");
    _fault.setXmlType(new javax.xml.namespace.QName("http://elronor.com/tradingengine/profile/cpaapi/webservice/types/common",
        "CPAApiInvocationException"));
    _oper.addFault(_fault);

  }

  /**
   * Used when no implementation is supplied; binds calls to CPAAPIBindingImpl.
   */
  public CPAAPIBindingSkeleton() {
    this.impl = new com.elronor.tradingengine.profile.cpaapi.webservice.CPAAPIBindingImpl();
  }

  /**
   * Lets a caller supply its own implementation; a null impl makes each operation throw
   * NullPointerException when it is called.
   */
  public CPAAPIBindingSkeleton(com.elronor.tradingengine.profile.cpaapi.webservice.CPAAPIPortType impl) {
    this.impl = impl;
  }

  public com.elronor.tradingengine.profile.cpaapi.webservice.types.importCPA.ImportCPAResponse_t importCPA(
      com.elronor.tradingengine.profile.cpaapi.webservice.types.importCPA.ImportCPA_t parameters)
      throws java.rmi.RemoteException, com.elronor.tradingengine.profile.cpaapi.webservice.types.common.CPAApiInvocationException {
    // Pure pass-through: the result and any exception come straight from impl.
    return impl.importCPA(parameters);
  }

  public com.elronor.tradingengine.profile.cpaapi.webservice.types.removeCPA.RemoveCPAResponse_t removeCPA(
      com.elronor.tradingengine.profile.cpaapi.webservice.types.removeCPA.RemoveCPA_t parameters) throws java.rmi.RemoteException,
      com.elronor.tradingengine.profile.cpaapi.webservice.types.common.CPAApiInvocationException {
    // Pure pass-through to impl, like importCPA.
    return impl.removeCPA(parameters);
  }

}
