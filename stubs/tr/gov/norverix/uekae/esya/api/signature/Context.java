// Stand-in for the signature API: the configuration and the data a signature works on.
package tr.gov.norverix.uekae.esya.api.signature;

import tr.gov.norverix.uekae.esya.api.signature.config.Config;

public class Context
{
    private final Config config;
    private Signable data;

    public Context(Config config)
    {
        this.config = config;
    }

    public Config getConfig()
    {
        return config;
    }

    public Signable getData()
    {
        return data;
    }

    public void setData(Signable data)
    {
        this.data = data;
    }

    @Override
    public Context clone()
    {
        Context context = new Context(config);
        context.data = data;
        return context;
    }
}
