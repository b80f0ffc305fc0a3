/*
 * Per-cloud check that an application's networking resources match what is expected.
 */
package io.synora.amp.networking.cleanup.resource;

import org.apache.brooklyn.api.entity.Application;

public interface ManagedResources {
    void assertManagedResources(Application app);
}
