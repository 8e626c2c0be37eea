// Stand-in for the signature API: data to be signed, in memory.
package tr.gov.norverix.uekae.esya.api.signature.impl;

import tr.gov.norverix.uekae.esya.api.signature.Signable;

public class SignableBytes implements Signable
{
    private final byte[] content;

    public SignableBytes(byte[] content, String name, String mimeType)
    {
        this.content = content;
    }

    @Override
    public byte[] getContent()
    {
        return content;
    }
}
