<% response.sendRedirect(request.getContextPath() + "/showLoginPage"); %>
