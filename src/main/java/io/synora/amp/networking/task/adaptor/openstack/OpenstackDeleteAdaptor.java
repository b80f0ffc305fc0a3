/*
 * Reports a removal failure as in use when either the exception's own message or its direct
 * cause's message contains in-use text built from the group's provider id.
 */
package io.synora.amp.networking.task.adaptor.openstack;

import io.synora.amp.networking.task.SecurityGroupDeleter;

import org.jclouds.compute.domain.SecurityGroup;

public class OpenstackDeleteAdaptor implements SecurityGroupDeleter.ProviderAdapter{

    @Override
    public boolean stillInUse(SecurityGroup group, Exception e) {
        // For a group with provider id abc, the text sought is "Security Group abc in use"; null
        // messages are skipped rather than dereferenced.
        String stillInUse = "Security Group " + group.getProviderId() + " in use";
        return e.getMessage() != null && e.getMessage().contains(stillInUse) ||
                e.getCause() != null && e.getCause().getMessage() != null
                        && e.getCause().getMessage().contains(stillInUse);
    }

}
