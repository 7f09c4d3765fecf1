<?xml version="1.0" encoding="UTF-8"?>
<!-- A list answer to dataset rows; the comma-separated "tags" field becomes child rows under the view "tags". -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/">
    <dataset>
      <xsl:for-each select="//records/record">
        <row>
          <xsl:copy-of select="field[@name != 'tags']"/>
          <xsl:if test="field[@name = 'tags']/@value != ''">
            <view name="tags">
              <xsl:for-each select="tokenize(field[@name = 'tags']/@value, ',')">
                <row><field name="tag" value="{.}"/></row>
              </xsl:for-each>
            </view>
          </xsl:if>
        </row>
      </xsl:for-each>
    </dataset>
  </xsl:template>
</xsl:stylesheet>
