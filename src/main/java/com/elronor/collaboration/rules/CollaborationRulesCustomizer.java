package com.elronor.collaboration.rules;

/**
 * This interface allows for custom trees to be constructed dynamically
 * by implementing this interface.
 * 
 */
public interface CollaborationRulesCustomizer
{
  /**
   * For a given root <code>CollaborationNode</code>, return whether
   * additional but necessary custom collaboration trees to handle
   * non-compliant partners will be created and possibly cached.
   * 
   * @param root The root <code>CollaborationNode</code>.
   * @return <code>true</code> if non-compliant collaboration trees have
   *         been modified; <code>false</code> otherwise.
   */
  public boolean modifyCollaborationTree(CollaborationNode root);

  /**
   * For a given root <code>ActionNode</code>, return whether
   * additional but necessary custom action trees to handle
   * non-compliant partners will be created.
   * 
   * @param root The root <code>ActionNode</code>.
   * @return <code>true</code> if non-compliant action trees have
   *         been modified; <code>false</code> otherwise.
   */
  public boolean modifyActionTree(ActionNode root);
}
