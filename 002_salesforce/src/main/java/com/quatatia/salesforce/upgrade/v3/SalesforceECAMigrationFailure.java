/*
 * Holds the details of one connection that could not be migrated: its connection id, org alias,
 * org id and user name. All fields are final and set only by the constructor.
 */
package com.quatatia.salesforce.upgrade.v3;

public class SalesforceECAMigrationFailure {

    private final int connectionId;
    private final String orgAlias;
    private final String orgId;
    private final String userName;

    public SalesforceECAMigrationFailure(int connectionId, String orgAlias, String orgId, String userName) {
        this.connectionId = connectionId;
        this.orgAlias = orgAlias;
        this.orgId = orgId;
        this.userName = userName;
    }

    public int getConnectionId() {
        return connectionId;
    }

    public String getOrgAlias() {
        return orgAlias;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public String toString() {
        // Each string field is wrapped in single quotes, so a null field prints as 'null'.
        return "SalesforceECAMigrationFailure{" +
                "connectionId=" + connectionId +
                ", orgAlias='" + orgAlias + '\'' +
                ", orgId='" + orgId + '\'' +
                ", userName='" + userName + '\'' +
                '}';
    }
}
