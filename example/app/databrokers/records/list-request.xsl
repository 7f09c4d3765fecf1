<?xml version="1.0" encoding="UTF-8"?>
<!-- Parameters to a list request: region filters unless it is "all"; a match dataset goes along as it is. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/parameters">
    <xsl:variable name="region" select="parameter[@name='region']/@value"/>
    <xsl:message>list region <xsl:value-of select="$region"/> for <xsl:value-of select="parameter[@name='requested-by']/@value"/></xsl:message>
    <xsl:variable name="soap" select="if (datasource/key[@name='soap-version']/@value = 'SOAP_1_2')
        then 'http://www.w3.org/2003/05/soap-envelope' else 'http://schemas.xmlsoap.org/soap/envelope/'"/>
    <xsl:element name="soap:Envelope" namespace="{$soap}">
      <xsl:element name="soap:Body" namespace="{$soap}">
        <list>
          <xsl:if test="$region != 'all'">
            <field name="region" value="{$region}"/>
          </xsl:if>
          <requested-by value="{parameter[@name='requested-by']/@value}"/>
          <xsl:copy-of select="dataset"/>
        </list>
      </xsl:element>
    </xsl:element>
  </xsl:template>
</xsl:stylesheet>
