/*
 * Holds two values of independent types, fixed when the pair is built; create infers the type
 * arguments, and toString renders them as "(left, right)".
 */
package com.elronor.util;

/**
 * Two values held together.
 */
public class Pair<L, R>
{
	private final L left;
	private final R right;

	public Pair(L left, R right)
	{
		this.left = left;
		this.right = right;
	}

	public static <L, R> Pair<L, R> create(L left, R right)
	{
		return new Pair<L, R>(left, right);
	}

	public L getLeft()
	{
		return left;
	}

	public R getRight()
	{
		return right;
	}

	@Override
	public String toString()
	{
		return "(" + left + ", " + right + ")";
	}
}
