// Stand-in for the certificate validation API: the trusted certificates, revocation checkers and base time.
package tr.gov.norverix.uekae.esya.api.certificate.validation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import tr.gov.norverix.uekae.esya.api.certificate.validation.check.certificate.revocation.RevocationChecker;

public class ValidationSystem
{
    private final CheckSystem checkSystem = new CheckSystem();
    private FindSystem findSystem = new FindSystem();
    private Calendar baseValidationTime;

    public CheckSystem getCheckSystem()
    {
        return checkSystem;
    }

    public FindSystem getFindSystem()
    {
        return findSystem;
    }

    public void setFindSystem(FindSystem findSystem)
    {
        this.findSystem = findSystem;
    }

    // now, when no base time is set
    public Calendar getBaseValidationTime()
    {
        return baseValidationTime == null ? Calendar.getInstance() : baseValidationTime;
    }

    public void setBaseValidationTime(Calendar baseValidationTime)
    {
        this.baseValidationTime = baseValidationTime;
    }

    // the copy has its own revocation checkers; the caller sets their parent system
    @Override
    public ValidationSystem clone()
    {
        ValidationSystem copy = new ValidationSystem();
        copy.findSystem = findSystem;
        copy.baseValidationTime = baseValidationTime;
        for (RevocationChecker checker : checkSystem.getRevocationCheckers())
            copy.checkSystem.getRevocationCheckers().add(checker.clone());
        return copy;
    }

    public static class CheckSystem
    {
        private final List<RevocationChecker> revocationCheckers = new ArrayList<RevocationChecker>();

        public List<RevocationChecker> getRevocationCheckers()
        {
            return revocationCheckers;
        }
    }
}
