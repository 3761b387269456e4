package org.elrolor.xxml;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Stack;
import java.util.Vector;

import org.apache.xerces.impl.XMLEntityManager;
import org.apache.xerces.impl.XMLErrorReporter;
import org.apache.xerces.util.AugmentationsImpl;
import org.apache.xerces.util.MessageFormatter;
import org.apache.xerces.util.NamespaceSupport;
import org.apache.xerces.util.XMLAttributesImpl;
import org.apache.xerces.util.XMLSymbols;
import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xni.XMLAttributes;
import org.apache.xerces.xni.XMLDocumentHandler;
import org.apache.xerces.xni.XMLLocator;
import org.apache.xerces.xni.XMLString;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLDTDScanner;
import org.apache.xerces.xni.parser.XMLDocumentSource;

class XxmlScanner implements XMLDocumentSource
{
    private XMLDocumentHandler contentHandler_;
    private XMLLocator locator_;
    private XMLEntityManager entityManager_;
    private XMLErrorReporter errorReporter_;
    private Augmentations augs;
    private XxmlTokenizer tokenizer_;
    private boolean seenRoot_;
    private boolean seenDoctype_;
    private Hashtable posAttrs_;
    private Hashtable stringExpns_;

    /* The token returned by the previous call to nextToken(). */
    private Token prev_tok_;

    /* The current token.  This is the result of the last call to
       nextToken(). */
    private Token cur_tok_;

    /* The stack of open scopes:

        o  Element names (type 0) are pushed when their element opens.

        o  Opening braces (type 6) are pushed after an element's ':' or
           an \each_string directive.

        o  Directives (type 3) and entity starts (type 9) are pushed as well.

     */
    private Stack indentStack_;


    /* The following queue is sometimes appended to by external parties.  See,
       e.g., doBulkText.  It is used only by nextToken(). */
    private LinkedList deferredToks_;

    public Token nextToken() throws IOException, SyntaxError
    {
        prev_tok_ = cur_tok_;

        do
        {
            if (cur_tok_ != null && cur_tok_.type == -1)
            {
                throw new RuntimeException("Internal error:  read past EOF");
            }

            if(deferredToks_.isEmpty())
            {
                cur_tok_ = tokenizer_.next();
            }
            else
            {
                cur_tok_ = (Token)deferredToks_.removeFirst();
            }

            Token innermost_open = (Token)indentStack_.peek();

            /********* Special-case top-level synchronization ********/

            if(cur_tok_.type == 3 &&
               cur_tok_.str.equals("enddocument"))
            {
                cur_tok_ = new Token(-1, XxmlTokenizer.EOF_INDENT);
            }

            /******** Create scopes implicitly ********/

            if(cur_tok_.type == 6)
            {
                if(prev_tok_.type == 3)
                {
                    if(!prev_tok_.str.equals("each_string"))
                    {
                        throw new SyntaxError("Misplaced '{'");
                    }
                }
                else if(prev_tok_.type != 5)
                {
                    throw new SyntaxError("Misplaced '{'");
                }

                /* The brace opens a scope of its own, so it is pushed and
                   then skipped as logical whitespace. */
                prev_tok_ = cur_tok_;
                indentStack_.push(cur_tok_);
            }

            /******* Entity starts open a scope *******/

            else if(cur_tok_.type == 9)
            {
                indentStack_.push(cur_tok_);
            }

            /******* Synchronize after the innermost scope ends ******/

            else if(innermost_open.endedBy(cur_tok_))
            {

                if(cur_tok_.explicitEnd(innermost_open))
                {

                } // drop the closing token
                else    // an implicit ending
                {
                    deferredToks_.addFirst(cur_tok_);
                }

                indentStack_.pop();

                if(innermost_open.type == 6)
                {
                    innermost_open = (Token)indentStack_.pop();
                }

                cur_tok_ = new Token(10, innermost_open);
            }

            /******* Close-scope with nothing open *******/

            else if(cur_tok_.explicitEnd())
            {
                throw new SyntaxError(cur_tok_.str +
                                      " with nothing to terminate");
            }
        } while(!indentStack_.empty() && logicalWhitespace(cur_tok_));

        if(indentStack_.empty()) cur_tok_ = new Token(-1, XxmlTokenizer.EOF_INDENT);

        return cur_tok_;
    }

    private final boolean logicalWhitespace(Token tok)
    {
        boolean retval = false;

        if(tok.type == 4     ||
           tok.type == 6 ||
           tok.type == 9    ||
           (tok.type == 10  &&
            (tok.match.type == 6 ||
             tok.match.type == 9)))
        {
            retval = true;
        }

        return retval;
    }

    /** Parse and then emit events for the next token, or until EOF is
        reached when scanAll is set.
	@return True if there's more that we can read, false on end of
	document.
    */
    public boolean parse(boolean scanAll)
            throws IOException, XNIException, SyntaxError
    {
        if(cur_tok_ != null && cur_tok_.type == -1) return false;
        do
        {

            /* There's an outer try here to catch syntax errors.  The idea is
               to accurately catch IO and XNI errors while only supporting
               resynchronization (isolation) for SyntaxError.
            */

            try
            {

                switch(nextToken().type)
                {
                    case -1:
                        break;

                    case 0:
                        parseElement(cur_tok_);
                        break;

                    case 1:
                        if(!specialTextSyntax())
                        {
                            /* Fall through to text output... */
                            String s = cur_tok_.str;
                            if(prev_tok_ != null &&
                               prev_tok_.type == 1)
                            {
                                s = " " + s;
                            }

                            XMLString xmls =
                                    new XMLString(s.toCharArray(),
                                                  0, s.length());


                            contentHandler_.characters(xmls, augs);
                        }

                        break;

                    case 3:
                        if(cur_tok_.str.equals("bulk_text"))
                        {
                            doBulkText();
                        }
                        else
                        {
                            parseDirective(cur_tok_);
                        }
                        break;

                    case 10:
                        if(cur_tok_.match.type == 0)
                        {
                            endElement(cur_tok_.match.str);
                        }
                        else
                        {
                            throw new XNIException("Desynchronized indent stack:" +
                                                   "  terminating " + cur_tok_.match.str);
                        }
                        break;

                    default:
                        throw new SyntaxError("Unexpected " + cur_tok_.str);
                }
            }
            catch(SyntaxError syn)
            {
                errorReporter_.reportError("org.elrolor.xxml",
                                           syn.getMessage(),
                                           new Object[0],
                                           XMLErrorReporter.SEVERITY_FATAL_ERROR);
            }
        }
        while(scanAll && cur_tok_.type != -1);

        if(cur_tok_.type != -1)
        {
            return true;
        }
        else
        {
            XMLString newline = new XMLString("\n".toCharArray(), 0, 1);
            contentHandler_.ignorableWhitespace(newline, augs);
            contentHandler_.endDocument(augs);
            return false;
        }
    }

    /** Parse an element head and the (indentation-tracked) continuation,
	then emit appropriate events.  Called when current token is
	the element name. */
    private final void parseElement(Token nameTok)
    throws IOException, SyntaxError, XNIException
    {
        seenRoot_ = true;

        indentStack_.push(nameTok);

        XMLAttributesImpl attrs = new XMLAttributesImpl();
        Vector posAttrs = (Vector)posAttrs_.get(nameTok.str);
        int posAttrCount = 0;

        for(;;)
        {
            Token tok = nextToken();
            QName attrName;
            switch(tok.type)
            {
                case 0:
                    posAttrCount = -1;
                    attrName = qnameize(tok.str);
                    consume(2, "'='");
                    attrs.addAttribute(attrName, XMLSymbols.fCDATASymbol,
                                       consume(1,
                                               "Attribute value").str);
                    break;

                case 1:
                    if(posAttrCount < 0)
                    {
                        throw new SyntaxError("Unexpected \"" + tok.str +
                                              "\";  No positional attributes after a named one");
                    }

                    if(posAttrs == null)
                    {
                        throw new SyntaxError("No positional attributes declared for " +
                                              nameTok.str);
                    }

                    if(posAttrCount >= posAttrs.size())
                    {
                        throw new SyntaxError("Too may positional attributes for " +
                                              nameTok.str);
                    }

                    attrName = (QName)posAttrs.elementAt(posAttrCount++);
                    attrs.addAttribute(attrName, XMLSymbols.fCDATASymbol,
                                       cur_tok_.str);
                    break;

                case 5:
                    startElement(nameTok.str, attrs);
                    return;

                case 10:
                    if(tok.match == nameTok)
                    {
                        startElement(nameTok.str, attrs);
                        endElement(nameTok.str);
                        return;
                    }
                    else
                    {
                        throw new XNIException("Desynchronized element stack in empty element");
                    }

                default:
                    throw new SyntaxError("Unexpected " + tok.str);
            } // ...switch
        } // ...for
    }

    /** Parse a non-body block-level directive. */
    private final void parseDirective(Token current)
    throws IOException, XNIException, SyntaxError
    {
        indentStack_.push(current);

        if(current.str.equals("doctype"))
        {
            scanDocType();
        }
        else if(current.str.equals("include"))
        {
            doInclude();
        }
        else if(current.str.equals("syntax"))
        {
            doSyntax();
        }
        else
        {
            throw new SyntaxError("Unrecognized keyword \\" + current.str);
        }
    }

    /**
       Parse the syntax of a doctype declaration:
       \doctype NAME SYSTEM "systemid" or
       \doctype NAME PUBLIC "pubid" "systemid"
    */
    private final void scanDocType()
    throws IOException, XNIException, SyntaxError
    {
        if(seenRoot_)
        {
            throw new XNIException("\\doctype after content");
        }

        if(seenDoctype_)
        {
            throw new XNIException("Only one \\doctype is allowed");
        }
        seenDoctype_ = true;

        String rootElt = consume(0, "root document element").str;
        String pubsys = consume(0, "PUBLIC or SYSTEM").str;
        String sysId = null, pubId = null;

        if(pubsys.equals("SYSTEM"))
        {
            sysId = consume(1, "System ID").str;
        }
        else if(pubsys.equals("PUBLIC"))
        {
            pubId = consume(1, "Public ID").str;
            sysId = consume(1, "System ID").str;
        }
        else
        {
            throw new SyntaxError("\\doctype must be followed by PUBLIC or SYSTEM");
        }

        consume(10, "End of DTD declaration");

        contentHandler_.doctypeDecl(rootElt, pubId, sysId, augs);

        tokenizer_.scanExternalDtd(pubId, sysId);
    }

    /******************************************************************/

    /**
       Reads the indented bulk text following a \bulk_text directive and
       queues it as a single string token inside the enclosing element.
    */

    private final void doBulkText()
    throws SyntaxError, IOException, XNIException
    {
        /* bulk-text belongs to the current innermost element */
        Token elt = currentEnclosingElt();

        if(elt == null) throw new SyntaxError("Bulk text outside root element");

        String theText = tokenizer_.scanBulkText(elt.indentLevel);

        Token textTok = new Token(1, theText, elt.indentLevel + 1);
        deferredToks_.addFirst(textTok);
    }

    /**
     * Parse \include file "name", \include code_resource "name"
     * or \include "name", then start the included entity.
    */
    private final void doInclude()
    throws IOException, XNIException, SyntaxError
    {
        String include_name;
        boolean isCodeResource = false;

        switch(nextToken().type)
        {
            case 0:
                if(cur_tok_.str.equals("file"))
                {
                    include_name =
                            consume(1, "File name").str;
                }
                else if(cur_tok_.str.equals("code_resource"))
                {
                    include_name =
                            consume(1, "Code resource name").str;
                    isCodeResource = true;
                }
                else
                {
                    throw new SyntaxError("\\include type '" + cur_tok_.str +
                                          "' not supported");
                }
                break;

            case 1:
                include_name = cur_tok_.str;
                break;

            default:
                throw new SyntaxError("Unexpected " + cur_tok_.str +
                                      " after \\include");
        }

        include_name = include_name.intern();
        consume(10, "End of \\include directive");

        if(isCodeResource)
        {
            ClassLoader cloader = getClass().getClassLoader();

            URL theResource = cloader.getResource(include_name);

            if(theResource == null)
            {
                throw new SyntaxError("Could not locate code_resource " +
                                      include_name);
            }

            include_name = theResource.toString();
        }

        entityManager_.addExternalEntity(include_name,
                                         null, include_name, null);

        entityManager_.startEntity(include_name, false);
    }

    /******************************************************************/

    /** Convenience routine for consuming one particular kind of token */

    private final Token consume(int tokType, String whatWeExpect)
    throws IOException, SyntaxError
    {
        Token current = nextToken();

        if(current.type != tokType)
        {
            throw new SyntaxError("Expected " + whatWeExpect +
                                  "; got " + current.str);
        }

        return current;
    }

    /** Return the current enclosing element (possibly
        the current token). */

    private final Token currentEnclosingElt()
    {
        Token elt = null;

        for(int i = indentStack_.size() - 1; i >= 0; i--)
        {
            Token it = (Token)indentStack_.elementAt(i);
            if(it.type == 0)
            {
                elt = it;
                break;
            }
        }

        return elt;
    }

    /** Parse \syntax */
    private final void doSyntax()
    throws IOException, XNIException, SyntaxError
    {
        String targetName =
                consume(0, "Element name").str;
        consume(5, ":");

        synclause:
        for(;;)
        {
            switch(nextToken().type)
            {
                case 3:
                    indentStack_.push(cur_tok_);
                    scanSyntaxClause(targetName, cur_tok_);
                    break;

                case 10:
                    break synclause;

                case -1:
                    break synclause;

                default:
                    throw new SyntaxError("Can't begin a syntax clause with " +
                                          cur_tok_.str);
            }
        }
    }

    /**
     * Scan and process a clause like
     *	\posattrs id class
     */
    private final void scanSyntaxClause(String tagName, Token clauseTok)
    throws IOException, XNIException, SyntaxError
    {
        if(clauseTok.str.equals("posattrs"))
        {
            Vector posattrs = new Vector();
            posAttrs_.put(tagName, posattrs);

            for(;;)
            {
                if(nextToken().type == -1)
                {
                    throw new SyntaxError("EOF in \\syntax \\posattrs");
                }

                switch(cur_tok_.type)
                {
                    case 0:
                        posattrs.add(qnameize(cur_tok_.str));
                        break;

                    case 10:
                        return;

                    default:
                        throw new SyntaxError("'" + cur_tok_.str +
                                              "' in posattrs declaration");
                }

            }
        }
        else if(clauseTok.str.equals("each_string"))
        {
            LinkedList each_string = new LinkedList();
            stringExpns_.put(tagName, each_string);

            while(nextToken().type != -1)
            {
                if(cur_tok_.type == 10)
                {
                    /* Remember indexing -- the first thing on the list is
                           actually last.

                       \each_string blah;

                       ... will store "blah" at the *end* of the list. */

                    /* Since \each_string is itself a directive, here this
                       means "we're done". */
                    if(cur_tok_.match == clauseTok)
                    {
                        /* Remove the trailing end-of-word marker. */

                        if(each_string.size() == 0)
                        {
                            throw new SyntaxError("Empty \\each_string");
                        }
                        else if(((Token)each_string.getFirst()).type ==
                                8)
                        {
                            each_string.removeFirst();
                        }

                        return; // all done
                    }

                    /* When an inner scope ends, add an end-of-word marker and
                       keep processing. */
                    else
                    {
                        each_string.addFirst(new Token(8, 0));
                    }
                    
                }

                else if(cur_tok_.type == 0)
                {
                    if(each_string.isEmpty() ||
                       prev_tok_.type == 5 ||
                       prev_tok_.type == 6)
                    {
                        indentStack_.push(cur_tok_);
                    }

                    each_string.addFirst(cur_tok_);
                }

                else if(cur_tok_.type == 3)
                {
                    if(!cur_tok_.str.equals("it"))
                    {
                        throw new SyntaxError("Unexpected keyword \\" +
                                              cur_tok_.str);
                    }

                    each_string.addFirst(cur_tok_);
                }

                else
                {
                    each_string.addFirst(cur_tok_);
                }
            }

            throw new SyntaxError("EOF in \\syntax \\each_string");
        }
        else
        {
            throw new SyntaxError("Unrecognized syntax clause: " +
                                  clauseTok.str);
        }
    }

    /** Emits all the appropriate special-syntax tokens for the current
	element.
	@return true if any were emitted, false if we weren't defined
    */
    private final boolean specialTextSyntax()
    throws SyntaxError, XNIException, IOException
    {
        Token elt = currentEnclosingElt();
        if(elt == null) return false;
        LinkedList expn = (LinkedList)stringExpns_.get(elt.str);
        if(expn == null) return false;

        for(Iterator e = expn.iterator(); e.hasNext(); )
        {
            Token tok = (Token)e.next();
            if(tok.type == 3)
            {
                deferredToks_.addFirst(new Token(cur_tok_, cur_tok_.indentLevel));
            }
            else
            {
                deferredToks_.addFirst(new Token(tok, cur_tok_.indentLevel));
            }

        }

        return true;
    }

    /** Debugging */
    private final void printDeferredToks()
    {
        Iterator it = deferredToks_.iterator();
        while(it.hasNext())
        {
            System.err.println(((Token)it.next()).toString());
        }
    }

    /** Calls up to the document handler with an element-starting event. */
    private final void startElement(String element, XMLAttributes attrs)
    throws IOException, XNIException
    {
        // The handler expects a QName here, not a string
        contentHandler_.startElement(qnameize(element), attrs, augs);
    }

    /** Counterpart to startElement */

    private final void endElement(String element)
    {
        // The handler expects a QName here, not a string
        contentHandler_.endElement(qnameize(element),  augs);
    }

    /** Create and return a QName from a string.

    The returned QName's strings are interned; no URI is set.

	@param str The string to convert into a QName.
    @return The corresponding QName object.
    */

    private final QName qnameize(String str)
    {
        str = str.intern();
        return new QName(null, str, str, null);
    }

    public void setDocumentHandler(XMLDocumentHandler handler)
    {
        contentHandler_ = handler;
    }

    public XMLDocumentHandler getDocumentHandler()
    {
        return contentHandler_;
    }

/******************************************************************/

    private final void initialize()
    {
        /* Initialize members */
        augs = new AugmentationsImpl();
        seenRoot_ = false;
        seenDoctype_ = false;
        posAttrs_ = new Hashtable();
        stringExpns_ = new Hashtable();
        indentStack_ = new Stack();
        deferredToks_ = new LinkedList();
    }

/******************************************************************/

    XxmlScanner(XMLEntityManager em, XMLDocumentHandler ds,
                XMLDTDScanner dts, XMLErrorReporter er)
    throws XNIException, IOException, SyntaxError
    {
        initialize();

        contentHandler_ = ds;
        entityManager_ = em;
        ds.setDocumentSource(this);

        locator_ = em.getEntityScanner();
        /* Grab an instance of the lexer.  In this case, we'll assign this as
           the current "entity handler", so that begin- and end-entity events
           are passed to it. */

        tokenizer_ = new XxmlTokenizer(em.getEntityScanner(), em, dts);
        em.setEntityHandler(tokenizer_);
        indentStack_.push(new Token(9, "[xxml]", -1));

        if(contentHandler_ != null)
        {
            contentHandler_.startDocument(locator_, "UTF-8",
                                          new NamespaceSupport(), augs);
        }
        else
        {
            throw new XNIException("Content handler unset");
        }

        errorReporter_ = er;
        er.putMessageFormatter("org.elrolor.xxml", new MessageFormatter() {
            public final String formatMessage(Locale locale,
                                              String key,
                                              Object[] args) {
                try {
                    return MessageFormat.format(key, args);
                } catch (Exception ex) {
                    return key;
                }
            }
        });
    }
}
