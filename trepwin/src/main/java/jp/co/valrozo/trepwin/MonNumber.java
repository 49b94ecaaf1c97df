/*
 * Serializable pair of a number string and its PageRange, fixed at construction.
 */
package jp.co.valrozo.trepwin;

import java.io.Serializable;

public class MonNumber implements Serializable
{
	String number;
	PageRange range;

	MonNumber(String number, PageRange range)
	{
		this.number = number;
		this.range = range;
	}
}
