package io.synora.amp.networking.impl.gce;

/**
 * Firewall rules recorded in the ResourceRegistry, each by its GCE rule name.
 */
public class GceResources {

    private abstract static class NamedResource {
        private String name;

        NamedResource(String name) {
            this.name = name;
        }

        public String name() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * A rule letting traffic in to one entity's node: from its joined networks, or to the ports it
     * exposes.
     */
    public static class IngressFirewallResource extends NamedResource {
        public IngressFirewallResource(String name) {
            super(name);
        }
    }

    /**
     * The management-ingress rule shared by the plane's nodes on one network.
     */
    public static class ManagementIngressResource extends NamedResource {
        public ManagementIngressResource(String name) {
            super(name);
        }
    }
}
