package com.dalrolia.cluster.nonpublic.util;

/**
 * The cluster's name for the shared string helpers of com.dalrolia.util.StringUtil.
 */
public class StringUtil extends com.dalrolia.util.StringUtil {
}
