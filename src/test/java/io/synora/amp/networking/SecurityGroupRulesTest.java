/*
 * Checks SecurityGroupRules on regions built under a named provider. The provider id decides
 * whether ICMP rules are made at all. allFrom puts every source into one rule per protocol, and
 * overridingSource keeps a rule's ports while replacing its source.
 */
package io.synora.amp.networking;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;

import org.apache.brooklyn.util.net.Cidr;
import org.jclouds.compute.domain.SecurityGroupBuilder;
import org.jclouds.domain.Location;
import org.jclouds.domain.LocationBuilder;
import org.jclouds.domain.LocationScope;
import org.jclouds.net.domain.IpPermission;
import org.jclouds.net.domain.IpProtocol;
import org.testng.Assert;
import org.testng.annotations.Test;

public class SecurityGroupRulesTest {

    /**
     * Region "r1" whose parent is provider-scoped with the given id, which is the shape
     * newInstance walks up to find the provider.
     */
    private static Location region(String provider) {
        return new LocationBuilder().scope(LocationScope.REGION).id("r1").description("r1")
                .parent(new LocationBuilder().scope(LocationScope.PROVIDER).id(provider).description(provider).build())
                .build();
    }

    /**
     * Expected rule with a single CIDR source, compared by equals against what SecurityGroupRules
     * builds.
     */
    private static IpPermission rule(IpProtocol protocol, int from, int to, String cidr) {
        return IpPermission.builder().ipProtocol(protocol).fromPort(from).toPort(to).cidrBlock(cidr).build();
    }

    @Test
    public void testAllFromSharesRulesAndAzureHasNoIcmp() {
        List<Cidr> members = ImmutableList.of(new Cidr("1.1.1.1/32"), new Cidr("2.2.2.2/32"));
        List<IpPermission> aws = SecurityGroupRules.newInstance(region("aws-ec2")).allFrom(members);
        // "aws-ec2" is not the Azure id, so there are three rules: TCP, UDP and ICMP.
        Assert.assertEquals(aws.size(), 3);
        for (IpPermission perm : aws) {
            // Both /32 sources land on every rule, rather than one rule being made per CIDR.
            Assert.assertEquals(perm.getCidrBlocks(), ImmutableSet.of("1.1.1.1/32", "2.2.2.2/32"));
        }
        // Compared as sets, so the order of the protocols is not checked here.
        Assert.assertEquals(ImmutableSet.of(aws.get(0).getIpProtocol(), aws.get(1).getIpProtocol(), aws.get(2).getIpProtocol()),
                ImmutableSet.of(IpProtocol.TCP, IpProtocol.UDP, IpProtocol.ICMP));

        // Under "azurecompute-arm" only TCP and UDP on ports 1 to 65535 remain, and no ICMP rule
        // is made.
        List<IpPermission> azure = SecurityGroupRules.newInstance(region("azurecompute-arm")).allFrom(new Cidr("1.1.1.1/32"));
        Assert.assertEquals(ImmutableSet.copyOf(azure), ImmutableSet.of(
                rule(IpProtocol.TCP, 1, 65535, "1.1.1.1/32"), rule(IpProtocol.UDP, 1, 65535, "1.1.1.1/32")));
    }

    @Test
    public void testOverridingSourceKeepsPortsAndSplitsAll() {
        SecurityGroupRules rules = SecurityGroupRules.newInstance(region("aws-ec2"));
        IpPermission all = IpPermission.builder().ipProtocol(IpProtocol.ALL).fromPort(80).toPort(90).groupId("public").build();
        Assert.assertEquals(rules.overridingSource(Cidr.UNIVERSAL, all), ImmutableList.of(
                rule(IpProtocol.TCP, 80, 90, "0.0.0.0/0"), rule(IpProtocol.UDP, 80, 90, "0.0.0.0/0")));

        IpPermission tcp = IpPermission.builder().ipProtocol(IpProtocol.TCP).fromPort(443).toPort(443).cidrBlock("9.9.9.9/32").build();
        Assert.assertEquals(rules.overridingSource(new SecurityGroupBuilder().ids("sg-7").name("web").build(), tcp),
                ImmutableList.of(IpPermission.builder().ipProtocol(IpProtocol.TCP).fromPort(443).toPort(443).groupId("sg-7").build()));
    }
}
