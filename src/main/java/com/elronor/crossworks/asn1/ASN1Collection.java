/*
 * Holds an ordered, growable list of ASN.1 components for constructed types, kept in _contentData
 * with only the first _contentCount slots in use. Components come in through the add methods,
 * which first turn ASN1Type values into ASN1Object form, or through decode, which reads them one
 * at a time from a DER stream; encode writes them back in the same order. Every index-based
 * accessor checks against _contentCount, not the array capacity, and the add and remove paths
 * shift later elements so the used slots stay contiguous.
 */
package com.elronor.crossworks.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;

public
abstract class ASN1Collection extends ASN1Object {
    private static final int INITIAL_SIZE = 5;
    
    /**
     * Backing array whose length is the capacity; only indexes below _contentCount hold
     * components.
     */
    protected ASN1Object[] _contentData;

    protected int _contentCount;


    public ASN1Collection() {
        super();
        _contentData = new ASN1Object[INITIAL_SIZE];
        // Each constructor here routes through this one, so every instance is marked constructed.
        setConstructed(true);
    }


    public ASN1Collection(boolean isImplicitlyTagged) {
        this();
        setImplicitlyTagged(isImplicitlyTagged);
    }


    /**
     * @param object must be an array of com.elronor.crossworks.asn1.ASN1Object
     */
    public void setValue(Object object) {
      checkValue(object, new ASN1Object[0].getClass());
      // The given array itself becomes the backing store, so the caller's array and this
      // collection share slots; a null array leaves a count of 0.
      _contentData = (ASN1Object[])object;
      _contentCount = _contentData != null ? _contentData.length : 0;
    }


    /**
     * Removes only the first component equal to the argument, using the argument's equals; with no
     * match the collection is unchanged.
     */
    public synchronized void removeComponent(ASN1Object component) {
        for (int i=0; i<_contentCount; i++)
            if (component.equals(_contentData[i])) {
                removeComponent(i);
                return;
            }
    }


    public synchronized void removeComponent(int index) {
        if (index>=_contentCount) throw new ArrayIndexOutOfBoundsException(index);

        _contentData[index]=null;

        // Shifts the tail left by one. With 4 components and index 1, elements 2 and 3 move to 1
        // and 2, then slot 3 is cleared and the count drops to 3.
        if ((_contentCount-index-1)>0)
            System.arraycopy(_contentData, index+1, _contentData, index, (_contentCount-index-1));

        _contentData[--_contentCount]=null;
    }


    public ASN1Object getComponentAt(int index) throws ArrayIndexOutOfBoundsException {
        if (index>=_contentCount) throw new ArrayIndexOutOfBoundsException(index);
            
        return _contentData[index];
    }


    public void setComponent(int index, ASN1Object value) throws ArrayIndexOutOfBoundsException {
        if (index>=_contentCount) throw new ArrayIndexOutOfBoundsException(index);

        _contentData[index] = value;
    }


    public int countComponents() {
        return _contentCount;
    }
    

    /**
     * A negative length means the indefinite form: components are read until a zero byte appears,
     * and a second zero must follow it. Otherwise components are read until the byte counts
     * reported in pp[0] add up to length.
     */
    protected void decode(int tag, int length, DerDecodeInputStream is) throws CodingException, IOException {
        int[] pp = new int[1];
        int len = 0;
        if (length<0) {
            _indefiniteLength=true;
            int ch;
            // A non-zero byte starts another component, so it is pushed back before that component
            // is decoded.
            while ((ch = is.read()) != 0) {
                is.unread(ch);
                addComponent(DerCoder.decodeInternal(is, pp));
                len += pp[0];
            }
            if (is.read() != 0) {
                throw new CodingException("DER decode: infinite length second byte not 0!");
            }
            return;
        } else {
            // Relies on each decodeInternal call storing the bytes it used in pp[0]. With length 6
            // and two 3-byte components, the loop stops after the second.
            while (len < length) {
                addComponent(DerCoder.decodeInternal(is, pp));
                len+=pp[0];
            }
        }
    }

    public String toString() {
        return toString(false);
    }
    
    
    public String toString(boolean detailed) {
        StringBuffer strBuf=new StringBuffer();
        // Without detailed this is only the header line; with detailed, nested collections are
        // expanded recursively.
        strBuf.append(getTypeName()+": "+_contentCount+" elements\n");

        if (detailed) {
            for (int i=0; i<_contentCount; i++) {
                if (_contentData[i] instanceof ASN1Collection) {
                    strBuf.append(((ASN1Collection)_contentData[i]).toString(detailed));
                } else {
                    strBuf.append(_contentData[i].toString());
                }
                strBuf.append("\n");
            }
        }

        return strBuf.toString();
    }
    
    
    public ASN1Collection(ASN1Type[] asn1Types) throws CodingException {
        this();
        addComponents(asn1Types);
    }


    public ASN1Collection(ASN1Object[] asn1Objs) throws CodingException {
        this();
        addComponents(asn1Objs);
    }


    public ASN1Collection(Collection collection) throws CodingException {
        this();
        addComponents(collection);
    }


    /**
     * Picks an overload by runtime type so mixed collections can be added; anything that is
     * neither an ASN1Object nor an ASN1Type is rejected.
     */
    public ASN1Collection addComponent(Object component) throws CodingException {
        if (component instanceof ASN1Object)
            return addComponent((ASN1Object)component);
        else
            if (component instanceof ASN1Type)
                return addComponent((ASN1Type)component);
            else
                throw new CodingException("Invalid ASN1Collection component type: "+component.getClass().getName());
    }


    public ASN1Collection addComponent(ASN1Object component) {
        return addComponent(component, _contentCount);
    }
    

    /**
     * Inserts at index, shifting the component there and all later ones right by one.
     */
    public synchronized ASN1Collection addComponent(ASN1Object component, int index) {
        if (_contentCount>=_contentData.length) {
            ASN1Object[] oldData = _contentData;
            
            // Doubles the capacity, for example from 5 to 10; Math.max gives 5 when setValue has
            // left an array of length 0.
            _contentData = new ASN1Object[Math.max(oldData.length*2, INITIAL_SIZE)];
            System.arraycopy(oldData, 0, _contentData, 0, oldData.length);
        }

        if (index!=_contentCount)
            System.arraycopy(_contentData, index, _contentData, index+1, _contentCount-index);

        _contentData[index] = component;

        _contentCount++;

        return this;
    }


    public ASN1Collection addComponent(ASN1Type component) throws CodingException {
        return addComponent(component.toASN1Object());
    }


    public ASN1Collection addComponentIfNotNull(ASN1Object component) throws CodingException {
        return component!=null ? addComponent(component) : this;
    }


    public ASN1Collection addComponentIfNotNull(ASN1Type component) throws CodingException {
        return component!=null ? addComponent(component) : this;
    }


    public ASN1Collection addComponents(ASN1Type[] asn1Types) throws CodingException {
        // A null array is ignored rather than rejected; the same holds for the other addComponents
        // overloads.
        if (asn1Types==null) return this;

        for (int i=0; i<asn1Types.length; i++) addComponent(asn1Types[i]);
        return this;
    }


    public ASN1Collection addComponents(ASN1Object[] asn1Objs) throws CodingException {
        if (asn1Objs==null) return this;

        for (int i=0; i<asn1Objs.length; i++) addComponent(asn1Objs[i]);
        return this;
    }


    public ASN1Collection addComponents(Collection asn1Objs) throws CodingException {
        if (asn1Objs==null) return this;
        
        Iterator i = asn1Objs.iterator();
        while (i.hasNext()) addComponent(i.next());
        return this;
    }


    public ASN1Collection addSequence(ASN1Type[] asn1Types) throws CodingException {
        // The whole array becomes one nested SEQUENCE component, not several separate components.
        return addComponent(new SEQUENCE(asn1Types));
    }


    public ASN1Collection addSet(ASN1Type[] asn1Types) throws CodingException {
        return addComponent(new SET(asn1Types));
    }


    /**
     * Equal only for the exact same runtime class and equal components in the same order; capacity
     * is ignored.
     */
    public boolean equals(Object obj) {
        if (this == obj) return true;
        
        if ((obj==null) || (!(getClass().equals(obj.getClass())))) return false;

        ASN1Collection other = (ASN1Collection)obj;

        if (_contentCount!=other._contentCount) return false;

        for (int i=0; i<_contentCount; i++) {
            if (!_contentData[i].equals(other._contentData[i])) return false;
        }

        return true;
    }



    public Object getValue() {
        // Returns a new array trimmed to the count, so changing it does not change this
        // collection, though the component objects are shared.
        ASN1Object[] value = new ASN1Object[_contentCount];
        System.arraycopy(_contentData, 0, value, 0, _contentCount);

        return value;
    }



    /**
     * Implementation of the ASN1Object encode method
     */
    protected void encode(OutputStream os) throws IOException {
        // Writes only the components' encodings, in their stored order.
        for (int i=0; i<_contentCount; i++) DerCoder.encode(_contentData[i], os);
    }
}
