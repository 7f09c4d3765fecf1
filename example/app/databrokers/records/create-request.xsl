<?xml version="1.0" encoding="UTF-8"?>
<!-- A row to create to a create request. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/store">
    <soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/">
      <soap:Body>
        <create>
          <xsl:copy-of select="row/field"/>
          <field name="stored-by" value="{parameters/parameter[@name = 'user']/@value}"/>
        </create>
      </soap:Body>
    </soap:Envelope>
  </xsl:template>
</xsl:stylesheet>
