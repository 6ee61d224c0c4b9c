package com.dalrolia.cmsmsg;

/**
 * Encapsulates the order in which to apply the CMS operations (sign, encrypt, compress)
 */
public class CmsOperationOrder {

	public static final int SIGN_MESSAGE = 1;

	public static final int ENCRYPT_MESSAGE = 2;

	public static final int COMPRESS_MESSAGE = 3;

	/**
	 * Each preset lists the operations in the order they are applied, with the first argument
	 * applied first.
	 */
	public static final CmsOperationOrder ORDER_SIGN_ENCRYPT_COMPRESS = new CmsOperationOrder(CmsOperationOrder.SIGN_MESSAGE,
	        CmsOperationOrder.ENCRYPT_MESSAGE, CmsOperationOrder.COMPRESS_MESSAGE);

	public static final CmsOperationOrder ORDER_SIGN_COMPRESS_ENCRYPT = new CmsOperationOrder(CmsOperationOrder.SIGN_MESSAGE,
	        CmsOperationOrder.COMPRESS_MESSAGE, CmsOperationOrder.ENCRYPT_MESSAGE);

	public static final CmsOperationOrder ORDER_ENCRYPT_SIGN_COMPRESS = new CmsOperationOrder(CmsOperationOrder.ENCRYPT_MESSAGE,
	        CmsOperationOrder.SIGN_MESSAGE, CmsOperationOrder.COMPRESS_MESSAGE);

	public static final CmsOperationOrder ORDER_ENCRYPT_COMPRESS_SIGN = new CmsOperationOrder(CmsOperationOrder.ENCRYPT_MESSAGE,
	        CmsOperationOrder.COMPRESS_MESSAGE, CmsOperationOrder.SIGN_MESSAGE);

	public static final CmsOperationOrder ORDER_COMPRESS_SIGN_ENCRYPT = new CmsOperationOrder(CmsOperationOrder.COMPRESS_MESSAGE,
	        CmsOperationOrder.SIGN_MESSAGE, CmsOperationOrder.ENCRYPT_MESSAGE);

	public static final CmsOperationOrder ORDER_COMPRESS_ENCRYPT_SIGN = new CmsOperationOrder(CmsOperationOrder.COMPRESS_MESSAGE,
	        CmsOperationOrder.ENCRYPT_MESSAGE, CmsOperationOrder.SIGN_MESSAGE);

	// The order of the actions
	int[] order;

	/**
	 * Constructor
	 */
	public CmsOperationOrder(int operation0, int operation1, int operation2) {
		// The array always holds exactly three entries, so getNumberOperations always returns 3.
		order = new int[3];
		// Nothing checks that the values differ or lie within 1 to 3, so duplicates and other
		// numbers are stored as given.
		order[0] = operation0;
		order[1] = operation1;
		order[2] = operation2;
	}

	/**
	 * Returns the integer argument for an operation at the provided position
	 * 
	 * @param position
	 *            Operation's position
	 * @return The operation at the supplied position
	 */
	public int getOperation(int position) {
		// Valid positions are 0 to 2; any other position throws ArrayIndexOutOfBoundsException.
		return order[position];
	}

	/**
	 * Returns the number of operations in this CmsOperationOrder object
	 * 
	 * @return The number of operations
	 */
	public int getNumberOperations() {
		return order.length;
	}
}
