/*
 * Enumerates every subnet of a given prefix length inside a CIDR address space, in ascending
 * order. The iterator holds a count of 2 raised to the difference between the two prefix lengths.
 * For each index up to that count, it shifts the index into the subnet bits and ORs the result
 * onto the address space's bytes.
 */
package io.synora.amp.networking.impl.azure;

import com.google.common.base.Preconditions;
import com.google.common.math.IntMath;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.brooklyn.util.net.Cidr;

public class SubnetRange implements Iterable<Cidr> {
    public SubnetRange(Cidr addressSpace, int subnetPrefixLength) {
        // A subnet length that is not longer than the space's length raises IllegalStateException
        // through checkState.
        Preconditions.checkState(addressSpace.getLength() < subnetPrefixLength, "Subnet length must be greater than the address space length");
        this.addressSpace = addressSpace; 
        this.subnetPrefixLength = subnetPrefixLength;
    }
    
    private Cidr addressSpace; 
    private int subnetPrefixLength;

    private class CidrIterator implements Iterator<Cidr> {
        private int nextIndex;
        private int maxIndex;

        public CidrIterator() {
            int spaceLen = subnetPrefixLength - addressSpace.getLength();
            maxIndex = IntMath.pow(2, spaceLen);
        }
        
        @Override
        public boolean hasNext() {
            return nextIndex < maxIndex;
        }

        @Override
        public Cidr next() {
            if (!hasNext()) {
                throw new NoSuchElementException("No more subnets");
            }
            int[] addressPrefix = addressSpace.getBytes();
            int[] subnetSuffix = unpack(nextIndex << (32 - subnetPrefixLength));
            int[] subnet = or(addressPrefix, subnetSuffix);
            nextIndex++;
            return new Cidr(subnet, subnetPrefixLength);
        }
        
        private int[] unpack(int bytes)
        {
          return new int[] {
              (byte)((bytes >>> 24) & 0xff),
              (byte)((bytes >>> 16) & 0xff),
              (byte)((bytes >>> 8 ) & 0xff),
              (byte)((bytes       ) & 0xff)
          };
        }
        
        private int[] or(int[] first, int[] second) {
            int[] ret = new int[4];
            for (int i = 0; i < ret.length; i++) {
                ret[i] = first[i] | second[i];
            }
            return ret;
        }
        
        /**
         * Subnets are computed, not stored, so there is nothing to remove.
         */
        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
        
    }
    
    @Override
    public Iterator<Cidr> iterator() {
        return new CidrIterator();
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + addressSpace + "//" + subnetPrefixLength + "]";
    }
}
