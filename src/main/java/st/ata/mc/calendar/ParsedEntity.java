/*
 * Holds one parsed content line: an upper-cased name, its parameters in source order, and the raw
 * value. Both equality and the text form depend on parameter order.
 */
package st.ata.mc.calendar;

class ParsedEntity {

    public final String name;

    public final Parameter[] params;

    public final String value;

    public ParsedEntity(String n, Parameter[] p, String v) {
        name = n.toUpperCase();
        params = p;
        value = v;
    }

    /**
     * Parameters are compared pairwise by position, so the same parameters in a different order
     * make the entities unequal.
     */
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ParsedEntity)) {
            return false;
        } else {
            ParsedEntity e = (ParsedEntity) o;
            if (name.equals(e.name) && value.equals(e.value)
                    && params.length == e.params.length) {
                for (int i = 0; i < params.length; i++) {
                    if (!params[i].name.equals(e.params[i].name)
                            || !params[i].value.equals(e.params[i].value)) {
                        return false;
                    }
                }
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Rebuilds the line as NAME;P=V:value with no quoting or escaping; for example, name X with
     * parameter A=1 and value v gives X;A=1:v.
     */
    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append(name);
        for (int i = 0; i < params.length; i++) {
            b.append(';');
            b.append(params[i].name);
            b.append('=');
            b.append(params[i].value);
        }
        b.append(':');
        b.append(value);
        return b.toString();
    }
}
