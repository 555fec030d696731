/*
 * Names an RPC target by service and function; callbacks print it as service.function, so
 * ServiceId("echo", "say") shows as echo.say.
 */
package com.renvaza;

public class ServiceId {

    public ServiceId(String serviceName, String functionName) {
        this.serviceName = serviceName;
        this.functionName = functionName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getFunctionName() {
        return functionName;
    }

    private String serviceName;
    private String functionName;
}
