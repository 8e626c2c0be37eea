// Stand-in for the signature API: timestamp types.
package tr.gov.norverix.uekae.esya.api.signature.attribute;

public enum TimestampType
{
    SIGNATURE_TIMESTAMP, ARCHIVE_TIMESTAMP
}
