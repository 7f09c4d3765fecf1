<?xml version="1.0" encoding="UTF-8"?>
<!-- A store answer's result to the response the broker checks. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/">
    <response success="{//result/@success}" message="{//result/@message}"/>
  </xsl:template>
</xsl:stylesheet>
