/*
 * Declares hooks called on a persistent object after load, before store and delete.
 */
package javax.jdo;

public abstract interface InstanceCallbacks
{
  public abstract void jdoPostLoad();

  public abstract void jdoPreStore();

  public abstract void jdoPreDelete();
}
