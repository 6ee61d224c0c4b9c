package com.elronor.collaboration.rules;

/**
 * Added to enable mapping between value persisted in the 
 * db and the enum constant.
 *
 */
public class Conjunctor {

	/**
	 * Constant Conjunctor used to persist to DB.
	 */
	public static final Conjunctor AND = new Conjunctor("&&");
	
	/**
	 * Constant Conjunctor for a logical OR.
	 */
	public static final Conjunctor OR = new Conjunctor("||");
	
	/**
	 * string representing the And/Or stored in DB.
	 */
	private String opCode = "N/A";
	
	// For the sake of optimization, store the hash code as a member variable
	// the first time it is calculated.
   private volatile int hashCode = 0;
   
   public static Conjunctor getConjunctor(String persistentForm) {
	   // Always returns a new instance, so compare conjunctors with equals, never ==.
	   return new Conjunctor(persistentForm); 
   }
   
	/**
	 * Public constructor which can be used
	 * to initialize the member variable <code>opCode</code>
	 */
	public Conjunctor (String opCode) {
		this.opCode = opCode;
	}
	
	/**
	 * Test for whether this conjunctor is equal to the argument Object. The result 
	 *		is true if and only if the argument is not null and is a Conjunctor object 
	 * 		that represents the same string as this object.
	 *
	 */
	public boolean equals(Object obj) {
		
		if(this == obj)
			return true;
		if(!(obj instanceof Conjunctor))
			return false;
		
		Conjunctor con = (Conjunctor) obj;
		
		if(opCode == null)
			return false;
		
		return opCode.equals(con.opCode);
	}
	
	 /** 
	  * Returns a hash code based on the op code, cached after the first computation.
	  */
	 public int hashCode() {
	      int result = hashCode;
	      
	      if (result == 0) {
	      	// arbitrary, non-zero seed
	      	result = 142;
	         // For "&&", 42 * 142 + 1216 gives 7180. A result of 0 is never cached and is
	         // recomputed on each call.
	         result = 42 * result + (opCode == null ? 0 : opCode.hashCode());
	      	// Concurrent first calls may each compute this; all store the same value.
	      	hashCode = result;
	      }
	      
	      return result;
	 }
	 
	 public String toString() {
		 return opCode;
	 }
	 
	 public String toPersistentForm() {
		 return opCode;
	 }
}
