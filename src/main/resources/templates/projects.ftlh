<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>GalreZa projects</title></head>
<body>
<h1>Projects</h1>
<ul>
<#list projectVersionList as projectVersion>
  <li>${projectVersion}
    <a href="/config/view?projectVersion=${projectVersion?url}">view</a>
    <a href="/config/edit?projectVersion=${projectVersion?url}">edit</a>
    <a href="/config/delete?projectVersion=${projectVersion?url}">delete</a>
  </li>
</#list>
</ul>
<p><a href="/config/new">New project</a></p>
</body>
</html>
