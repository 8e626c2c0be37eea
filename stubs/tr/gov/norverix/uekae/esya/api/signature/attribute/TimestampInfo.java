// Stand-in for the signature API: a timestamp of a signature.
package tr.gov.norverix.uekae.esya.api.signature.attribute;

import tr.gov.norverix.uekae.esya.api.asn.pkixtsp.ETSTInfo;

public interface TimestampInfo
{
    ETSTInfo getTSTInfo();
}
