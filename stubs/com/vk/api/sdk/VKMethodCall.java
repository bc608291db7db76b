package com.vk.api.sdk;

/** Stand-in for VK SDK's VKMethodCall: an API method and its version. */
public class VKMethodCall {

    final String method;
    final String version;

    VKMethodCall(String method, String version) {
        this.method = method;
        this.version = version;
    }

    /**
     * The SDK's builder also takes args; here calls carry none.
     */
    public static class Builder {
        private String method;
        private String version;

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        public VKMethodCall build() {
            return new VKMethodCall(method, version);
        }
    }
}
