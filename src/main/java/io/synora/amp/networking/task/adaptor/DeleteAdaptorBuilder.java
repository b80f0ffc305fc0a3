/*
 * Picks the ProviderAdapter that SecurityGroupDeleter uses to recognise still-in-use failures.
 * build climbs from the given location through its parents to the first one with provider scope
 * and matches its id; an unknown id, or no provider-scoped ancestor, yields DefaultAdaptor.
 */
package io.synora.amp.networking.task.adaptor;

import io.synora.amp.networking.task.SecurityGroupDeleter;
import io.synora.amp.networking.task.adaptor.aws.AwsDeleteAdaptor;
import io.synora.amp.networking.task.adaptor.openstack.OpenstackDeleteAdaptor;

import org.jclouds.compute.domain.SecurityGroup;
import org.jclouds.domain.Location;
import org.jclouds.domain.LocationScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteAdaptorBuilder {
    private static Logger LOG = LoggerFactory.getLogger(DeleteAdaptorBuilder.class);
    
    private Location location;

    private DeleteAdaptorBuilder(Location location) {
        this.location = location;
    }

    public SecurityGroupDeleter.ProviderAdapter build() {
        // walk up the location hierarchy to the provider-scoped location
        Location loc = location;
        // A null location, or a chain with no provider scope, leaves loc null and falls through to
        // the default. For example, a zone-scoped location whose provider-scoped parent has id
        // aws-ec2 gives AwsDeleteAdaptor.
        while (loc != null && !loc.getScope().equals(LocationScope.PROVIDER)) {
            loc = loc.getParent();
        }
        if (loc != null) {
            switch (loc.getId()) {
                case "aws-ec2":
                    return new AwsDeleteAdaptor();
                case "openstack-nova":
                    return new OpenstackDeleteAdaptor();
            }
        }
        LOG.debug("No provider specific delete adaptor detected, using default (always false) adaptor");
        return new DefaultAdaptor();
    }

    public static DeleteAdaptorBuilder forLocation(Location location) {
        return new DeleteAdaptorBuilder(location);
    }

    /**
     * Treats no exception as in use, so every removal failure is rethrown and stops the retry
     * loop.
     */
    public static class DefaultAdaptor implements SecurityGroupDeleter.ProviderAdapter{
        @Override
        public boolean stillInUse(SecurityGroup group, Exception e) {
            return false;
        }
    }
}
