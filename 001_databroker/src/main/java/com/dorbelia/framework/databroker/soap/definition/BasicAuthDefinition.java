package com.dorbelia.framework.databroker.soap.definition;

/**
 * Basic authentication credentials, both kept as given; either may be null.
 */
public class BasicAuthDefinition
{
    private final String _username;
    private final String _password;

    public BasicAuthDefinition( final String username, final String password )
    {
        _username = username;
        _password = password;
    }

    public String getUsername()
    {
        return _username;
    }

    public String getPassword()
    {
        return _password;
    }
}
