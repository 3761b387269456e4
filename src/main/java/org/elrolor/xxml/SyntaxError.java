package org.elrolor.xxml;

/*****************************************************************************
 * An error in the XXML input, found by the tokenizer or the scanner.
 *****************************************************************************/

class SyntaxError extends Exception
{
    SyntaxError(String message)
    {
        super(message);
    }
}
