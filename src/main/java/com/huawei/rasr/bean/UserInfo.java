/*
 * Carries the credentials and project id used for token requests, together with the two service
 * endpoints. The five-argument constructor derives both endpoints from the region, while the
 * seven-argument one takes them as given. TokenService appends /v3/auth/tokens to tokenEndpoint,
 * and getUrl builds the recognition address from serviceEndpoint.
 */
package com.huawei.rasr.bean;

public class UserInfo {
    private String domainName;
    private String password;
    private String projectId;
    private String serviceEndpoint;
    private String serviceRegion;
    private String tokenEndpoint;
    private String userName;

    public UserInfo(String userName, String password, String domainName, String serviceRegion, String projectId) {
        this.userName = userName;
        this.password = password;
        this.domainName = domainName;
        this.serviceRegion = serviceRegion;
        this.projectId = projectId;
        // huawei.cloud.plain: 本地替身服务用明文的 ws/http
        boolean plain = Boolean.getBoolean("huawei.cloud.plain");
        // The region string is placed between the fixed host prefix and domain suffix, so region r
        // yields host sis-ext.r followed by the suffix, and iam.r for the token endpoint on the
        // next line.
        this.serviceEndpoint = (plain ? "ws" : "wss") + "://sis-ext." + serviceRegion + ".myhuaweicloud.com";
        this.tokenEndpoint = (plain ? "http" : "https") + "://iam." + serviceRegion + ".myhuaweicloud.com";
    }

    /**
     * Endpoints are stored verbatim without checks, and paths beginning with a slash are appended
     * to them directly, so each must include its scheme and end without a trailing slash.
     */
    public UserInfo(String userName, String password, String domainName, String serviceRegion, String projectId, String serviceEndpoint, String tokenEndpoint) {
        this.userName = userName;
        this.password = password;
        this.domainName = domainName;
        this.serviceRegion = serviceRegion;
        this.projectId = projectId;
        this.serviceEndpoint = serviceEndpoint;
        this.tokenEndpoint = tokenEndpoint;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getPassword() {
        return password;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getServiceEndpoint() {
        return serviceEndpoint;
    }

    public String getServiceRegion() {
        return serviceRegion;
    }

    public String getTokenEndpoint() {
        return tokenEndpoint;
    }

    /**
     * projectId becomes a path segment.
     */
    public String getUrl(){
        // With serviceEndpoint E and project id p the result is E/v1/p/asr/short-audio, with the
        // id inserted as is.
        return serviceEndpoint+"/v1/"+projectId+"/asr/short-audio";
    }

    public String getUserName() {
        return userName;
    }
}
