/*
 * Builds a new Compile for the given index on every call, through either getter.
 */
package st.ata.mc.search;

import st.ata.mc.index.Index;

public class CompilerFactory
{
	public CompilerFactory()
	{
	}

	public static Compiler getDefaultCompiler(Index idx)
	{
		return getCompiler(idx);
	}

	public static Compiler getCompiler(Index idx)
	{
		return new Compile(idx);
	}
}
