<?xml version="1.0" encoding="UTF-8"?>
<!-- A row to delete to a delete request. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/store">
    <soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/">
      <soap:Body>
        <delete>
          <xsl:copy-of select="row/field[@name = 'id']"/>
        </delete>
      </soap:Body>
    </soap:Envelope>
  </xsl:template>
</xsl:stylesheet>
