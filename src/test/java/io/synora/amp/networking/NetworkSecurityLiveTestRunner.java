/*
 * Drives a live check that network-security customizers create cloud security groups,
 * reference-count them and remove them when the app stops. addAndSecureAndRemoveEntities gives two
 * empty processes a NetworkSecurityCustomizer each and starts the app. It then compares entity and
 * application sensors with names built as prefix + group + "-" + application id. Finally
 * stopAppAndTestSecurityGroupsGotRemoved stops the app and asks a SecurityGroupEditor for the
 * region whether any group containing the app id is left. The caller fixes the region and prefix
 * for each cloud.
 */
package io.synora.amp.networking;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multiset;

import java.util.Set;

import javax.annotation.Nullable;

import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.api.entity.EntitySpec;
import org.apache.brooklyn.api.location.Location;
import org.apache.brooklyn.core.test.entity.TestApplication;
import org.apache.brooklyn.entity.software.base.SoftwareProcess;
import org.apache.brooklyn.location.jclouds.networking.SecurityGroupEditor;
import org.apache.brooklyn.util.core.config.ConfigBag;
import org.jclouds.compute.domain.SecurityGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.Assert;

public class NetworkSecurityLiveTestRunner {

    /**
     * Logical network names, which are turned into per-application group names such as prefix +
     * "my-security-group-1-" + appId.
     */
    public static final String GROUP1 = "my-security-group-1";
    public static final String GROUP2 = "my-security-group-2";
    
    private static Logger LOG = LoggerFactory.getLogger(NetworkSecurityLiveTestRunner.class);

    /**
     * Region handed to the SecurityGroupEditor when searching for leftover groups.
     */
    private final String regionName;
    private final String jcloudsPrefix;

    public NetworkSecurityLiveTestRunner(String regionName, String jcloudsPrefix) {
        this.regionName = regionName;
        this.jcloudsPrefix = jcloudsPrefix;
    }

    public String getRegionName() {
        return regionName;
    }

    public String getJcloudsPrefix() {
        return jcloudsPrefix;
    }

    public void addAndSecureAndRemoveEntities(TestApplication app, Location loc) throws Exception {
        // process1 joins GROUP1 and opens its http.port to members of both GROUP1 and GROUP2.
        ConfigBag config1 = ConfigBag.newInstance();
        config1.put(NetworkSecurityCustomizer.NETWORKS, ImmutableList.of(GROUP1));
        config1.put(NetworkSecurityCustomizer.NETWORKS_INGRESS, ImmutableList.of(
                ImmutableMap.of("network", GROUP1, "exposing", ImmutableList.of("http.port")),
                ImmutableMap.of("network", GROUP2, "exposing", ImmutableList.of("http.port"))));
        
        // process2 only joins GROUP1 and declares no ingress rules.
        ConfigBag config2 = ConfigBag.newInstance();
        config2.put(NetworkSecurityCustomizer.NETWORKS, ImmutableList.of(GROUP1));
        
        LiveTestUtils.SecuredEmptySoftwareProcess process1 = app.createAndManageChild(EntitySpec.create(LiveTestUtils.SecuredEmptySoftwareProcess.class)
                .configure(SoftwareProcess.STOP_IPTABLES, true)
                .addInitializer(new NetworkSecurityCustomizer(config1)));
        LiveTestUtils.SecuredEmptySoftwareProcess process2 = app.createAndManageChild(EntitySpec.create(LiveTestUtils.SecuredEmptySoftwareProcess.class)
                .configure(SoftwareProcess.STOP_IPTABLES, true)
                .addInitializer(new NetworkSecurityCustomizer(config2)));
        
        LOG.info("{} Starting application", NetworkSecurityLiveTestRunner.class.getSimpleName());

        // The sensors below are read only after start returns.
        app.start(ImmutableList.of(loc));
        LOG.info("App started with id {}", app.getApplicationId());
        LOG.info("Check security group sensors");
        
        Set<String> networks = process1.sensors().get(NetworkSecurityCustomizer.ENTITY_NETWORKS);
        Set<String> ingresses = process1.sensors().get(NetworkSecurityCustomizer.INGRESS_NETWORKS);
        Multiset<String> refCounts = app.sensors().get(NetworkSecurityCustomizer.APPLICATION_NETWORKS);
        String appId = process1.getApplicationId();
        String group1Name = getJcloudsPrefix() + GROUP1 + "-" + appId;
        String group2Name = getJcloudsPrefix() + GROUP2 + "-" + appId;
        // Only process1 has ingress rules, so only its entity-specific ingress group is expected.
        String ingressName1 = getJcloudsPrefix() + "ingress-networks-" + process1.getId() + "-" + appId;
        // The management group is named after the management plane id in lower case, not the app
        // id. So the leftover check after stop does not cover it.
        String managementName = getJcloudsPrefix() + "management-ingress-" + app.getManagementContext().getManagementPlaneIdMaybe().get().toLowerCase();
        
        LOG.info("Ingress management SG name: "+managementName);
        LOG.info("networks {}", networks);
        // GROUP2 is absent because process1 only allows traffic from GROUP2 and does not join it.
        Assert.assertEquals(networks, ImmutableSet.of(managementName, group1Name, ingressName1), "unexpected 'networks' value");
        LOG.info("ingresses {}", ingresses);
        // Ingress lists the groups allowed in, which are GROUP1 and GROUP2 from config1.
        Assert.assertEquals(ingresses, ImmutableSet.of(group1Name, group2Name), "unexpected 'ingresses' value");
        LOG.info("refCounts {}", refCounts);
        // The expected counts match one count per use, seven in total. GROUP1 gets 3: process1
        // joins it, process1 takes ingress from it, and process2 joins it. The management group
        // gets 2, one per process. GROUP2 and process1's ingress group get 1 each.
        Assert.assertEquals(refCounts.elementSet().size(), 4);
        Assert.assertEquals(refCounts.count(ingressName1), 1, "refCounts unexpected ingressName1 "+ingressName1);
        Assert.assertEquals(refCounts.count(managementName), 2, "refCounts unexpected managementName "+managementName);
        Assert.assertEquals(refCounts.count(group1Name), 3, "refCounts unexpected group1Name"+group1Name);
        Assert.assertEquals(refCounts.count(group2Name), 1, "refCounts unexpected group2Name"+group2Name);

        stopAppAndTestSecurityGroupsGotRemoved(app, process1);
    }

    private void stopAppAndTestSecurityGroupsGotRemoved(TestApplication app, Entity process) {
        // The editor is created before stopping, from the region and the process passed in.
        SecurityGroupEditor editor = LiveTestUtils.createSecurityGroupEditor(getRegionName(), process);
        
        LOG.info("Stop the application and test security groups got removed");
        // Captured as a final local so the anonymous predicate can use it after stop.
        final String appId = app.getId();
        app.stop();
        ImmutableList<SecurityGroup> listAfter = ImmutableList.copyOf(
                editor.findSecurityGroupsMatching(
                        new Predicate<SecurityGroup>(){
                            @Override public boolean apply(@Nullable SecurityGroup group) {
                                // Any group whose name contains the app id counts as left over,
                                // which covers the GROUP1, GROUP2 and ingress groups.
                                return group.getName().contains(appId);
                            }}));
                                               
        Assert.assertEquals(listAfter.size(), 0, "Expected to find no groups but found" + listAfter);
    }

}
