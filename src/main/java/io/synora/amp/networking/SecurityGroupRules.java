package io.synora.amp.networking;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

import org.apache.brooklyn.util.collections.MutableList;
import org.apache.brooklyn.util.net.Cidr;
import org.jclouds.compute.domain.SecurityGroup;
import org.jclouds.domain.Location;
import org.jclouds.domain.LocationScope;
import org.jclouds.net.domain.IpPermission;
import org.jclouds.net.domain.IpProtocol;

/**
 * Builds the ingress permissions of a region. "All traffic" from a source is one rule per
 * protocol (TCP and UDP on every port, and ICMP). Azure rules are TCP/UDP port rules only, so in
 * an Azure region no ICMP rule is made; AzureInitializer lets the other protocols in itself.
 */
public class SecurityGroupRules {

    private static final String AZURE_PROVIDER_ID = "azurecompute-arm";
    private static final int MIN_PORT = 1;
    private static final int MAX_PORT = 65535;

    private final boolean portRulesOnly;

    private SecurityGroupRules(boolean portRulesOnly) {
        this.portRulesOnly = portRulesOnly;
    }

    /**
     * The provider is the region's provider-scoped ancestor.
     */
    public static SecurityGroupRules newInstance(Location region) {
        Location loc = region;
        while (loc != null && loc.getScope() != LocationScope.PROVIDER) {
            loc = loc.getParent();
        }
        return new SecurityGroupRules(loc != null && AZURE_PROVIDER_ID.equals(loc.getId()));
    }

    /**
     * All traffic from the members of the given group, referenced by its id.
     */
    public List<IpPermission> allFrom(SecurityGroup group) {
        List<IpPermission> result = MutableList.of();
        for (IpProtocol protocol : allProtocols()) {
            result.add(allPorts(protocol).groupId(group.getId()).build());
        }
        return result;
    }

    public List<IpPermission> allFrom(Cidr cidr) {
        return allFrom(ImmutableList.of(cidr));
    }

    /**
     * All CIDRs share each protocol's rule.
     */
    public List<IpPermission> allFrom(Collection<Cidr> cidrs) {
        List<IpPermission> result = MutableList.of();
        for (IpProtocol protocol : allProtocols()) {
            result.add(allPorts(protocol).cidrBlocks(cidrBlocks(cidrs)).build());
        }
        return result;
    }

    public IpPermission allFrom(Cidr cidr, IpProtocol protocol) {
        return allPorts(protocol).cidrBlock(cidr.toString()).build();
    }

    /**
     * Keeps the rule's protocol and ports with the CIDR as its only source. A rule for ALL
     * protocols becomes a TCP and a UDP rule on its ports.
     */
    public List<IpPermission> overridingSource(Cidr cidr, IpPermission permission) {
        List<IpPermission> result = MutableList.of();
        for (IpProtocol protocol : protocolsOf(permission)) {
            result.add(ports(protocol, permission).cidrBlock(cidr.toString()).build());
        }
        return result;
    }

    /**
     * As {@link #overridingSource(Cidr, IpPermission)}, with the group's members as the source.
     */
    public List<IpPermission> overridingSource(SecurityGroup group, IpPermission permission) {
        List<IpPermission> result = MutableList.of();
        for (IpProtocol protocol : protocolsOf(permission)) {
            result.add(ports(protocol, permission).groupId(group.getId()).build());
        }
        return result;
    }

    private List<IpProtocol> allProtocols() {
        return portRulesOnly
                ? ImmutableList.of(IpProtocol.TCP, IpProtocol.UDP)
                : ImmutableList.of(IpProtocol.TCP, IpProtocol.UDP, IpProtocol.ICMP);
    }

    private List<IpProtocol> protocolsOf(IpPermission permission) {
        if (permission.getIpProtocol() == IpProtocol.ALL) {
            return ImmutableList.of(IpProtocol.TCP, IpProtocol.UDP);
        }
        return ImmutableList.of(permission.getIpProtocol());
    }

    private IpPermission.Builder allPorts(IpProtocol protocol) {
        IpPermission.Builder builder = IpPermission.builder().ipProtocol(protocol);
        if (protocol == IpProtocol.ICMP) {
            // -1 stands for every ICMP type and code.
            return builder.fromPort(-1).toPort(-1);
        }
        return builder.fromPort(MIN_PORT).toPort(MAX_PORT);
    }

    private IpPermission.Builder ports(IpProtocol protocol, IpPermission permission) {
        return IpPermission.builder()
                .ipProtocol(protocol)
                .fromPort(permission.getFromPort())
                .toPort(permission.getToPort());
    }

    private List<String> cidrBlocks(Collection<Cidr> cidrs) {
        List<String> blocks = MutableList.of();
        for (Cidr cidr : cidrs) {
            blocks.add(cidr.toString());
        }
        return blocks;
    }
}
