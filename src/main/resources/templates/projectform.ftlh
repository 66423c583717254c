<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>GalreZa project</title></head>
<body>
<h1><#if pageMode??>Edit<#else>New</#if> project</h1>
<#if exception??><p class="error">${exception}</p></#if>
<form method="post" action="/config/create">
  <p>Project name <input name="projectName" value="${projectName!}"></p>
  <p>Project version <input name="projectVersion" value="${projectVersion!}"></p>
  <p>Path to source code <input name="pathToProjectSource" size="80" value="${pathToProjectSource!}"></p>
  <p>Jira URL <input name="jiraURL" size="80" value="${jiraURL!}"></p>
  <p>Jira proxy <input name="jiraProxyURL" size="80" value="${jiraProxyURL!}"></p>
  <p>Jira user <input name="jiraUser" value="${jiraUser!}"></p>
  <p>Jira password <input name="jiraPassword" type="password" value="${jiraPassword!}"></p>
  <p><input type="submit" value="Save"></p>
</form>
<p><a href="/config">Projects</a></p>
</body>
</html>
