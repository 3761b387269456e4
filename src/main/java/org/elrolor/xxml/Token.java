package org.elrolor.xxml;

/*****************************************************************************
 * A token of XXML input, or the end of a scope.
 *
 * Types: -1 end of input (of the document or of an included file), 0 name,
 * 1 quoted string, 2 '=', 3 \keyword, 4 # comment, 5 ':', 6 '{', 7 '}',
 * 8 ';', 9 start of an entity, 10 end of a scope (match is its token).
 *
 *****************************************************************************/

class Token
{
    /* How punctuation and the end of input read in messages, by type + 1. */

    private static final String[] SPELLINGS =
    {
        "end of file", null, null, "'='", null, null, "':'", "'{'", "'}'", "';'"
    };

    public int type;
    public String str;
    public int indentLevel;
    public Token match;

    /* Copies made by an \each_string expansion all stand at the string's
       column, so they never end a scope by their indentation. */

    private boolean copied_;

    Token(int type, int pos)
    {
        this(type, SPELLINGS[type + 1], pos);
    }

    Token(int type, String str, int pos)
    {
        this.type = type;
        this.str = str;
        indentLevel = pos;
    }

    /** The end of the scope that scope opened. */
    Token(int type, Token scope)
    {
        this(type, "end of " + scope.str, scope.indentLevel);
        match = scope;
    }

    /** A copy of tok standing at indentLevel. */
    Token(Token tok, int indentLevel)
    {
        this(tok.type, tok.str, indentLevel);
        copied_ = true;
    }

    /**
       True if tok ends the scope that this token opened:  an element or
       directive ends at a later line at the same or a smaller column, at
       ';', '}' and end of input; '{' ends at '}' and end of input; an
       entity ends at its end.
    */
    boolean endedBy(Token tok)
    {
        switch(type)
        {
            case 0:
            case 3:
                return tok.explicitEnd() || tok.type == -1 ||
                       (tok.type != 4 && !tok.copied_ &&
                        tok.indentLevel <= indentLevel);

            case 6:
                return tok.type == 7 || tok.type == -1;

            case 9:
                return tok.type == -1;

            default:
                return false;
        }
    }

    /** True if this token ends scope explicitly, so that it is dropped. */
    boolean explicitEnd(Token scope)
    {
        switch(scope.type)
        {
            case 6:
                return type == 7;

            case 9:
                return type == -1;

            default:
                return type == 8;
        }
    }

    /** True for the closers ';' and '}'. */
    boolean explicitEnd()
    {
        return type == 7 || type == 8;
    }
}
