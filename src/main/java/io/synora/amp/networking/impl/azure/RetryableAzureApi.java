/*
 * Builds jclouds Azure ARM feature APIs for an entity's location and wraps each one in a dynamic
 * proxy that retries calls Azure reports as busy or retryable. Each getter unwraps the
 * AzureComputeApi from the location's compute service, picks resource group and virtual network
 * names through AzureUtils, and passes the feature API to wrap. The proxy's handler invokes the
 * real object reflectively. For an IllegalStateException whose message names
 * AnotherOperationInProgress or RetryableError, it backs off exponentially and tries again. Any
 * other failure is rethrown at once.
 */
package io.synora.amp.networking.impl.azure;

import io.synora.amp.networking.EntitySecurityInput;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.location.jclouds.JcloudsLocation;
import org.apache.brooklyn.util.core.internal.ssh.BackoffLimitedRetryHandler;
import org.apache.brooklyn.util.exceptions.Exceptions;
import org.jclouds.azurecompute.arm.AzureComputeApi;
import org.jclouds.azurecompute.arm.features.NetworkSecurityGroupApi;
import org.jclouds.azurecompute.arm.features.ResourceGroupApi;
import org.jclouds.azurecompute.arm.features.SubnetApi;
import org.jclouds.azurecompute.arm.features.VirtualNetworkApi;
import org.jclouds.compute.ComputeService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryableAzureApi {
    private static final Logger LOG = LoggerFactory.getLogger(RetryableAzureApi.class);
    
    private static class RetriableHandler implements InvocationHandler {
        /**
         * This counts total attempts, including the first: the loop runs for i from 0 to 9.
         */
        private static final int MAX_RETRIES = 10;
        private Object delegate;

        public RetriableHandler(Object delegate) {
            this.delegate = delegate;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args)
                throws Throwable {
            int i = 0;
            Throwable firstException = null;
            while (i < MAX_RETRIES) {
                try {
                    return method.invoke(delegate, args);
                } catch(InvocationTargetException invocationException) {
                    Throwable e = invocationException.getTargetException();
                    if (firstException == null) {
                        firstException = e;
                    }
                    String msg = e.getMessage();
                    // Only an IllegalStateException with a non-null message containing one of the
                    // two markers is retried. Everything else, including a null message, has its
                    // underlying cause rethrown through Exceptions.propagate.
                    if (!(e instanceof IllegalStateException) || msg == null || (!msg.contains("AnotherOperationInProgress") && !msg.contains("RetryableError"))) {
                        LOG.debug("Non-retriable failure when invoking {}{}. Rethrowing.", method, args, e);
                        Exceptions.propagate(e);
                    }
                    
                    if (i < MAX_RETRIES) {
                        LOG.debug("Retriable failure {}/{} when invoking {}{}. Will retry after backing off.", i, MAX_RETRIES, method, args, e);
                    } else {
                        LOG.debug("Retriable failure {}/{} when invoking {}{}. Out of retries, failing.", i, MAX_RETRIES, method, args, e);
                    }
                    // The delay grows with the attempt index i from a 200 ms base. It is imposed
                    // after the last failed attempt too, before the loop ends.
                    BackoffLimitedRetryHandler backoff = new BackoffLimitedRetryHandler(MAX_RETRIES, 200);
                    backoff.imposeBackoffExponentialDelay(i, "waiting on failed request " + method + args);
                }
                i++;
            }
            // firstException is set here, because the loop only ends after ten caught failures: a
            // success returns and a non-retriable failure rethrows. The message and the cause both
            // come from the first failure, not the last.
            throw new IllegalStateException("Out of retries (" + MAX_RETRIES + ") when invoking " + method + args + "; First failure: " + firstException.getMessage(), firstException);
        }
    }

    /**
     * The proxy implements only the interfaces that the object's class declares directly. The
     * unchecked cast works only when T is one of those interfaces, so calls reach the delegate
     * only through their methods.
     */
    public static <T> T wrap(T azureApi) {
        return (T)Proxy.newProxyInstance(
                azureApi.getClass().getClassLoader(), azureApi.getClass().getInterfaces(),
                new RetriableHandler(azureApi));
    }

    private static AzureComputeApi getAzureApi(JcloudsLocation location) {
        ComputeService computeService = location.getComputeService();
        return computeService.getContext().unwrapApi(AzureComputeApi.class);
    }

    public static SubnetApi getSubnetApi(EntitySecurityInput input) {
        return getSubnetApi(input.getEntity(), input.getLocation());
    }

    /**
     * The subnet API is scoped to both the resource group and the virtual network names that
     * AzureUtils chooses for the entity.
     */
    public static SubnetApi getSubnetApi(Entity entity, JcloudsLocation location) {
        AzureComputeApi azureApi = getAzureApi(location);
        String resourceGroupName = AzureUtils.getResourceGroupName(entity, location);
        String virtualNetworkName = AzureUtils.getVirtualNetworkName(entity, location);
        return wrap(azureApi.getSubnetApi(resourceGroupName, virtualNetworkName));
    }

    public static NetworkSecurityGroupApi getSecurityGroupApi(Entity entity, JcloudsLocation location) {
        AzureComputeApi azureApi = getAzureApi(location);
        String resourceGroupName = AzureUtils.getResourceGroupName(entity, location);
        return wrap(azureApi.getNetworkSecurityGroupApi(resourceGroupName));
    }

    public static VirtualNetworkApi getVirtualNetworkApi(Entity entity, JcloudsLocation location) {
        AzureComputeApi azureApi = getAzureApi(location);
        String resourceGroupName = AzureUtils.getResourceGroupName(entity, location);
        return wrap(azureApi.getVirtualNetworkApi(resourceGroupName));
    }

    /**
     * The resource group API takes no resource group name.
     */
    public static ResourceGroupApi getResourceGroupApi(Entity entity, JcloudsLocation location) {
        AzureComputeApi azureApi = getAzureApi(location);
        return wrap(azureApi.getResourceGroupApi());
    }
}
