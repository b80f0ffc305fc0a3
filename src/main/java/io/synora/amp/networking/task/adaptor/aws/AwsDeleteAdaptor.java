/*
 * Reports a removal failure as in use when the exception's cause message says the group's provider
 * id has a dependent object; the top-level message is not checked, and a missing cause gives
 * false.
 */
package io.synora.amp.networking.task.adaptor.aws;

import io.synora.amp.networking.task.SecurityGroupDeleter;

import org.jclouds.compute.domain.SecurityGroup;

public class AwsDeleteAdaptor implements SecurityGroupDeleter.ProviderAdapter{

    @Override
    public boolean stillInUse(SecurityGroup group, Exception e) {
        String stillInUse = "resource " + group.getProviderId() + " has a dependent object";
        return e.getCause() != null && e.getCause().getMessage() != null
                && e.getCause().getMessage().contains(stillInUse);
    }
}
