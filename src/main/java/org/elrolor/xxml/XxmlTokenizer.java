package org.elrolor.xxml;

import java.io.EOFException;
import java.io.IOException;

import org.apache.xerces.impl.XMLEntityHandler;
import org.apache.xerces.impl.XMLEntityManager;
import org.apache.xerces.impl.XMLEntityScanner;
import org.apache.xerces.util.XMLChar;
import org.apache.xerces.util.XMLResourceIdentifierImpl;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLDTDScanner;
import org.apache.xerces.xni.parser.XMLInputSource;

/*****************************************************************************
 * Tokenizer class for XXML.
 *
 * This class splits the character stream read through the Xerces entity
 * scanner into a stream of XXML tokens.  It also receives the entity
 * manager's begin- and end-entity events.
 *
 *****************************************************************************/

class XxmlTokenizer implements XMLEntityHandler
{
    public static final int EOF_INDENT = -1;

    /* The entity manager and the scanner that characters are read from. */

    private XMLEntityManager entityManager_;
    private XMLEntityScanner reader_;


    /* Used to scan the external DTD named by a \doctype directive. */

    private XMLDTDScanner dtdScanner_;

    /* The current character. */

    private char cur_char_;

    /* Indicate we're at the end of the last file, so that the parse() member
       function should not attempt to read anything.  */

    private boolean at_eof_;

    /* The reader's column number at the beginning of the current line */

    private int charsOffset_;

    /* When an entity starts or ends, a faked token is queued here and
       returned before the token read next, which is then deferred. */

    private Token includes_deferred_tok_, includes_faked_tok_;

    public boolean atEof()
    {
        return at_eof_;
    }

    /**
       Skips whitespace and reads one token.
    */
    private final Token nextRaw()
    throws IOException, SyntaxError
    {
        /* Skip whitespace characters, as defined by XML */
        while(!at_eof_ && XMLChar.isSpace(cur_char_))
        {
            get_char();
        }

        /* If the above loop takes us past the end of the file, there are no
           more tokens left.*/

        if(at_eof_)
        {
            return new Token(-1, EOF_INDENT);
        }

        int pos = get_col_pos();

        /* Dispatch on the first character of the token. */

        switch(cur_char_)
        {
            case '{':
                get_char();
                return new Token(6, pos);

            case '}':
                get_char();
                return new Token(7, pos);

            case '"':
                get_char();
                return scan_quoted_text(pos);

            case '=':
                get_char();
                return new Token(2, pos);

            case ';':
                get_char();
                return new Token(8, pos);

            case '\\':
                get_char();
                return new Token(3, scan_name(), pos);

            case ':':
                get_char(); // swallow the ':'

                if(XMLChar.isSpace(cur_char_))
                {
                    return new Token(5, pos);
                }
                else if (cur_char_ == ':')
                {
                    get_char();
                    return new Token(0, ":" + scan_name(), pos);
                }
                else
                {
                    throw new SyntaxError("':' may not be followed by '" + cur_char_ + '\'');
                }

            case '#':
                get_char();
                return scan_comment(pos);

            default:
                if(XMLChar.isNameStart(cur_char_))
                {
                    return new Token(0, scan_name(), pos);
                }
                else
                {
                    throw new SyntaxError("Unexpected character '" + cur_char_ + '\'');
                }

        }
    }

    /** Scan and return a bulk-text string, ending at the first line
        indented less than endIndent.
     */

    public String scanBulkText(int endIndent)
    throws IOException, SyntaxError
    {
        StringBuffer buf = new StringBuffer();

        /* Find the first line */
        while(!at_eof_ && cur_char_ != '\n')
        {
            if(!XMLChar.isSpace(cur_char_))
            {
                throw new SyntaxError("Bulk text must begin on a new line");
            }
            get_char();
        }
        get_char(); // swallow current '\n'

        lines:while(!at_eof_)
        {
            int cur_indent = get_col_pos();

            /* On the first line and after a blank one, cur_char_ already
               holds the first column:  a non-space there ends the text */
            if(cur_indent > 0 && cur_char_ != ' ')
            {
                return buf.toString();
            }

            /* Skip the indentation of the line */
            while(!at_eof_ && cur_indent < endIndent)
            {
                /* A blank line adds a newline to the text */
                get_char();

                if(cur_char_ == '\n')
                {
                    get_char();
                    buf.append("\n");
                    continue lines;
                }

                if(cur_char_ != ' ')
                {
                    return buf.toString();
                }

                cur_indent++;
            }

            while(!at_eof_ && cur_char_ != '\n')
            {
                get_char();
                buf.append(cur_char_);
            }

            /* Note:  loop terminates at EOF */
        }

        return buf.toString();
    }



    /******************************************************************/

    /**
       Scans a comment, terminated by newline.
    */

    private final Token scan_comment(int pos)
    throws IOException, SyntaxError
    {
        StringBuffer b = new StringBuffer();

        while(!at_eof_ && cur_char_ != '\n')
        {
            b.append(cur_char_);
            get_char();
        }

        return new Token(4, b.toString().trim(), pos);
    }

    /** Scans in a quoted string.  The opening quote is discarded.
    */

    private final Token scan_quoted_text(int pos)
    throws IOException, SyntaxError
    {
        StringBuffer b = new StringBuffer();
        while(!at_eof_)
        {
            if (cur_char_ == '\n')
            {
                /* Don't allow strings to span lines */
                throw new SyntaxError("Newline in quoted string");
            }

            if(cur_char_ == '"')
            {
                get_char();

                if(cur_char_ != '"')
                {
                    return new Token(1, b.toString(), pos);
                }
            }

            b.append(cur_char_);
            get_char();
        }

        throw new SyntaxError("Unterminated quoted string");
    }

    /**
       Scans a name, stopping at the first non-name character or ':'.
    */

    private final String scan_name()
    throws IOException, SyntaxError
    {
        StringBuffer b = new StringBuffer();

        if(!XMLChar.isNameStart(cur_char_))
        {
            throw new SyntaxError("No keyword following \\");
        }

        while(XMLChar.isName(cur_char_) && cur_char_ != ':')
        {
            b.append(cur_char_);
            get_char();
        }	// ...while

        return b.toString();

    }

    /* Depend on reader to inform us of the absolute column,
       and adjust so that columns are 0-based */

    private final int get_col_pos()
    {
        return reader_.getColumnNumber() - charsOffset_;
    }

    /**
       Reads the next character into cur_char_.  At end of input, sets
       at_eof_ and stores a space.
    */

    private final void get_char()
    throws IOException, SyntaxError
    {
        assert !at_eof_;

        try
        {
            cur_char_ = (char)reader_.scanChar();

            /* This is the only place where tabs must be handled, since
               everywhere else uses XMLChar */

            if(cur_char_ == '\t')
            {
                throw new SyntaxError("Literal tab character not allowed");
            }

            if(cur_char_ == '\n')
            {
                charsOffset_ = reader_.getColumnNumber();
            }
        }
        catch(EOFException e)
        {
            at_eof_ = true;
            cur_char_ = ' ';
        }
    }



    /**
       Return the next token
    @return The next recognized token object.
    */
    public Token next()
    throws IOException, SyntaxError
    {
        if(includes_deferred_tok_ != null)
        {
            Token it = includes_deferred_tok_;
            includes_deferred_tok_ = null;
            return it;
        }

        Token it = nextRaw();

        if(includes_faked_tok_ != null)
        {
            includes_deferred_tok_ = it;
            it = includes_faked_tok_;
            includes_faked_tok_ = null;
        }

        return it;
    }

    // Implementing methods of XMLEntityHandler

    /** Start entity event:  queue a token that opens the entity's scope.
        The entity's first line begins at its column 1.
    */
    public void startEntity(String name,
                            XMLResourceIdentifier identifier,
                            String encoding)
    {
        charsOffset_ = 1;
        includes_faked_tok_ = new Token(9,
                                        identifier.getExpandedSystemId(), -1);
    }

    public void endEntity(String name)
    {
        includes_faked_tok_ = new Token(-1, EOF_INDENT);
    }

    public void scanExternalDtd(String pubId, String sysId)
        throws IOException, XNIException
    {
        XMLResourceIdentifierImpl resId = new XMLResourceIdentifierImpl();
        resId.setValues(pubId, sysId, null, null);
        
        // Derive the input source from the public and system ID
        XMLInputSource inputSource = entityManager_.resolveEntity(resId);

        dtdScanner_.setInputSource(inputSource);
        while(dtdScanner_.scanDTDExternalSubset(true))
            ;

        // Take back the entity events; the document's column offset stands
        entityManager_.setEntityHandler(this);
    }

    /******************************************************************/

    private final void initialize()
    {
        at_eof_ = false;
        charsOffset_ = 1;

        includes_deferred_tok_ = null;
        includes_faked_tok_ = null;
    }

    /******************************************************************/

    /**
     * Prepare for tokenizing.
     */
    public XxmlTokenizer(XMLEntityScanner r,
                         XMLEntityManager em,
                         XMLDTDScanner dts)
    throws IOException, SyntaxError
    {
        initialize();

        dtdScanner_ = dts;

        entityManager_ = em;
        reader_ = r;
        get_char();
    }
}
