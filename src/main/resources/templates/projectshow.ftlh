<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>GalreZa project</title></head>
<body>
<h1>${projectName!} ${projectVersion!}</h1>
<#if exception??><p class="error">${exception}</p></#if>
<#if indexing??><p>Indexing:${indexing}</p></#if>
<table>
  <tr><td>Path to source code</td><td>${pathToProjectSource!}</td></tr>
  <tr><td>Jira URL</td><td>${jiraURL!}</td></tr>
  <tr><td>Jira proxy</td><td>${jiraProxyURL!}</td></tr>
  <tr><td>Jira user</td><td>${jiraUser!}</td></tr>
</table>
<form method="post" action="/config/index">
  <input type="hidden" name="projectName" value="${projectName!}">
  <input type="hidden" name="projectVersion" value="${projectVersion!}">
  <input type="hidden" name="pathToProjectSource" value="${pathToProjectSource!}">
  <input type="hidden" name="jiraURL" value="${jiraURL!}">
  <input type="hidden" name="jiraProxyURL" value="${jiraProxyURL!}">
  <input type="hidden" name="jiraUser" value="${jiraUser!}">
  <input type="hidden" name="jiraPassword" value="${jiraPassword!}">
  <input type="submit" value="Start indexing">
</form>
<#assign projectVersionParam = ((projectName!) + " " + (projectVersion!))?url>
<p><a href="/config/edit?projectVersion=${projectVersionParam}">edit</a>
  <a href="/config/delete?projectVersion=${projectVersionParam}">delete</a>
  <a href="/config">Projects</a></p>
</body>
</html>
