<?xml version="1.0" encoding="UTF-8"?>
<!-- Merges the libraries' manifests into the app's, as a device build does: their permissions and
     application components are added, the app's own elements win. $libs: manifest paths, each
     followed by '|'. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:android="http://schemas.android.com/apk/res/android">
    <xsl:param name="libs"/>
    <xsl:output method="xml" indent="yes"/>
    <xsl:variable name="app" select="/manifest"/>

    <xsl:template match="@*|node()">
        <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
    </xsl:template>

    <xsl:template match="/manifest">
        <xsl:copy>
            <xsl:apply-templates select="@*|node()"/>
            <xsl:call-template name="merge">
                <xsl:with-param name="rest" select="$libs"/>
                <xsl:with-param name="part" select="'permissions'"/>
            </xsl:call-template>
        </xsl:copy>
    </xsl:template>

    <xsl:template match="/manifest/application">
        <xsl:copy>
            <xsl:apply-templates select="@*|node()"/>
            <xsl:call-template name="merge">
                <xsl:with-param name="rest" select="$libs"/>
                <xsl:with-param name="part" select="'components'"/>
            </xsl:call-template>
        </xsl:copy>
    </xsl:template>

    <xsl:template name="merge">
        <xsl:param name="rest"/>
        <xsl:param name="part"/>
        <xsl:if test="contains($rest, '|')">
            <xsl:variable name="lib" select="document(concat('file:', substring-before($rest, '|')))/manifest"/>
            <xsl:choose>
                <xsl:when test="$part = 'permissions'">
                    <xsl:for-each select="$lib/uses-permission[not(@android:name = $app/uses-permission/@android:name)]">
                        <uses-permission android:name="{@android:name}"/>
                    </xsl:for-each>
                </xsl:when>
                <xsl:otherwise>
                    <xsl:copy-of select="$lib/application/*[self::activity or self::activity-alias or self::service
                            or self::receiver or self::provider or self::meta-data]
                            [not(@android:name = $app/application/*/@android:name)]"/>
                </xsl:otherwise>
            </xsl:choose>
            <xsl:call-template name="merge">
                <xsl:with-param name="rest" select="substring-after($rest, '|')"/>
                <xsl:with-param name="part" select="$part"/>
            </xsl:call-template>
        </xsl:if>
    </xsl:template>
</xsl:stylesheet>
