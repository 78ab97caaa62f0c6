/*
 * Wraps the organization settings, its only section, handed whole to the Connected services.
 */
package io.moderne.dx.config;

public class DxConfiguration {
    private final OrganizationConfiguration organization;

    public DxConfiguration(OrganizationConfiguration organization) {
        this.organization = organization;
    }

    public OrganizationConfiguration getOrganization() {
        return organization;
    }
}
