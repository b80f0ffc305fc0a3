/*
 * Holds a jclouds security group as its own type for the management group, giving access to the
 * group and printing it by its name.
 */
package io.synora.amp.networking.impl.securitygroup;

import org.jclouds.compute.domain.SecurityGroup;

public class SecurityGroupResources {

    public static class ManagementGroupResource {
        private SecurityGroup sg;

        public ManagementGroupResource(SecurityGroup sg) {
            this.sg = sg;
        }

        public SecurityGroup securityGroup() {
            return sg;
        }

        @Override
        public String toString() {
            return sg.getName();
        }
    }

}
