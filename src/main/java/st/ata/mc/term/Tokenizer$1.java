/*
 * Declares an empty package-private class with no members or behavior.
 */
package st.ata.mc.term;

class Tokenizer$1 {
}
