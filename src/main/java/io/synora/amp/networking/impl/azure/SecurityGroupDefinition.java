/*
 * Holds a security group name and a set of jclouds IpPermission values, with equals, hashCode and
 * toString computed over both. Each setter returns this so calls can be chained, and adding an
 * equal permission twice keeps one copy.
 */
package io.synora.amp.networking.impl.azure;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.apache.brooklyn.util.collections.MutableSet;
import org.jclouds.net.domain.IpPermission;

public class SecurityGroupDefinition {
    private String name;
    private Set<IpPermission> permissions = MutableSet.of();
    
    public SecurityGroupDefinition name(String name) {
        this.name = name;
        return this;
    }
    
    public String getName() {
        return name;
    }
    
    public SecurityGroupDefinition permissions(Iterable<IpPermission>  newPermissions) {
        for (IpPermission perm : newPermissions) {
            permissions.add(perm);
        }
        return this;
    }

    public SecurityGroupDefinition permissions(IpPermission  perm) {
        permissions.add(perm);
        return this;
    }
    
    /**
     * Clears the set, so permissions().permissions(list) replaces the permissions instead of
     * adding to them.
     */
    public SecurityGroupDefinition permissions() {
        permissions.clear();
        return this;
    }
    
    /**
     * Returns an immutable snapshot that later changes to this definition do not affect.
     * ImmutableSet.copyOf throws if a null permission was added.
     */
    public Set<IpPermission> getPermissions() {
        return ImmutableSet.copyOf(permissions);
    }
    
    /**
     * The hash changes whenever the name or the permissions change, so a definition must not be
     * modified while it is a key in a hash-based collection.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(name, permissions);
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final SecurityGroupDefinition that = SecurityGroupDefinition.class.cast(o);
        return Objects.equal(this.name, that.name) &&
                Objects.equal(this.permissions, that.permissions);
    }

    @Override public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("permissions", permissions)
                .toString();
    }
}
